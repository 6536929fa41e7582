package com.prinotor.android.ParkingSMS.UI;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinotor.android.ParkingSMS.Database.Vehicle;
import com.prinotor.android.lib.ParkingSMS.R;

import java.util.ArrayList;

/**
 * Backs a vehicle ListView; vehicles holds the rows shown now, all_vehicles the full unfiltered
 * list that setFilter searches.
 */
public class VehiclesListAdapter extends BaseAdapter {
	
	protected Context context;
	Vehicle[] vehicles;
	Vehicle[] all_vehicles;
	
	
	/**
	 * Default constructor; saves received Vehicle list to #vehicles
	 * @param list_objekata List of all the Vehicle objects
	 */
	public VehiclesListAdapter(Vehicle[] list_objekata) {
		
		vehicles = list_objekata;
		// all_vehicles gets its own array so that replacing entries in vehicles does not alter the
		// unfiltered list; the Vehicle objects are shared by both.
		all_vehicles = new Vehicle[list_objekata.length];
		System.arraycopy(vehicles, 0, all_vehicles, 0, list_objekata.length);
		
	}
	
	
	/**
	 * Setter for the vehicles
	 */
	public void setVehicles(Vehicle list_objekata[], Boolean setAllVehicles) {
		vehicles=list_objekata; 
		// Pass false when showing a filtered subset, so all_vehicles keeps the full list for the
		// next filter.
		if(setAllVehicles) {
			all_vehicles = new Vehicle[list_objekata.length];
			System.arraycopy(vehicles, 0, all_vehicles, 0, list_objekata.length);
		}
		notifyDataSetChanged(); 		
	}
	
	
	/**
	 * Setter for a single vehicle; replaces the vehicle with the same id
	 * If this vehicle #is favorite, sets all others vehicles #favorite to false 
	 * @param vehicle new single set of values
	 */
	public void changeVehicle(Vehicle vehicle) {
		boolean favorite;
		
		if (vehicle.getFavorite())
			favorite=true;
		else
			favorite=false;
		// Only one vehicle may be favorite: when the new one is, every other row is cleared. The
		// unfiltered list gets the same change, so it survives the next filter.
		for (int i = 0; i < vehicles.length; i++) {
			if (vehicles[i].getId() == vehicle.getId()) {
				vehicles[i] = vehicle;
			} else if (favorite) {
				vehicles[i].setFavorite(false);
			}
		}
		for (int i = 0; i < all_vehicles.length; i++) {
			if (all_vehicles[i].getId() == vehicle.getId()) {
				all_vehicles[i] = vehicle;
			} else if (favorite) {
				all_vehicles[i].setFavorite(false);
			}
		}
		notifyDataSetChanged();
	}	

	
	public int getCount() {
		return vehicles.length;
	}

	
	/**
	 * @return Object Vehicle at ListView row position
	 */
	public Object getItem(int position) {
		return vehicles[position];
	}

	
	/**
	 * @return long Id of the Vehicle at ListView row position
	 */
	public long getItemId(int position) {
		return vehicles[position].getId();
	}

	/**
	 * Reuses convertView only when it is a row of this layout, checked by its id; any other view
	 * is replaced with a fresh inflation.
	 */
	public ViewGroup getViewGroup(int position, View convertView,
			ViewGroup parent) {
		ViewGroup viewGroup;
		if (convertView instanceof ViewGroup) {
			if (convertView.getId() == R.id.vehicle_item) {
				Log.i("ParkingSMSScheduler", String.format("Reuse convertView: position=%d", position));
				viewGroup = (ViewGroup) convertView;
				return viewGroup;
			}
		}
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		viewGroup = (ViewGroup) inflater.inflate(R.layout.vehicle_item, null);
		return viewGroup;
	}

	/**
	 * Inflates the view for ListView row position according to resource R.layout.vehicle_item 
	 * @return View resource R.layout.vehicle_item with appropriate #Vehicle details set
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView txtLabel;
		ImageView imageFavorite;
		ViewGroup viewGroup;		
		
		// Stored on each call so the adapter keeps the context of the list it last drew.
		context = parent.getContext();
		
		viewGroup = getViewGroup(position, convertView, parent);
		
		Vehicle vehicle = vehicles[position];
		
		txtLabel = (TextView) viewGroup.findViewById(R.id.textNazivVozila);
		  txtLabel.setText (vehicle.getDescription());
		txtLabel = (TextView) viewGroup.findViewById(R.id.textRegistration);
		  txtLabel.setText (vehicle.getRegistration());
		  
		imageFavorite = (ImageView) viewGroup.findViewById(R.id.imageFavorite);
		// Id -1 marks the row that adds a vehicle: it shows a plus icon instead of the favorite
		// star.
		if (vehicle.getId()==-1) {
			imageFavorite.setImageResource(R.drawable.plus);
			imageFavorite.setVisibility(View.VISIBLE);
		}
		else {
			imageFavorite.setImageResource(R.drawable.btn_star_big_on);
			// INVISIBLE keeps the star's space so labels line up across rows.
			if (vehicle.getFavorite())
				imageFavorite.setVisibility(View.VISIBLE);			
			else
				imageFavorite.setVisibility(View.INVISIBLE);			
		}
		      
		return viewGroup;
	}
	
	
	/**
	 * Sets vehicle list according to filter: show all vehicles whose description or registration
	 * contains every word of the filter; the vehicle with id -1 is always shown
	 * @param filter Filter string
	 */
	public void setFilter(CharSequence filter) {
		// Empty filter: a fast shortcut
		if (filter.length() == 0) {
			setVehicles(all_vehicles, false);
			return;
		}
		
		String filterString = filter.toString();
		ArrayList<Vehicle> filteredValues = new ArrayList<Vehicle>();
		
		filterString = filterString.toLowerCase();
		
        // Leading whitespace yields an empty first word, which the loop below skips.
        String[] filterStringArray = filterString.split("\\s+");
		
		for (int i = 0; i < all_vehicles.length; i++) {
			Vehicle value = all_vehicles[i];
			
			boolean isOk = true;			
			for(int j=0; j < filterStringArray.length; j++) {
				if(filterStringArray[j].length() == 0) continue;
				// The id -1 row passes every word, so the add row stays visible under any filter.
				if (!value.getDescription().toLowerCase().contains(filterStringArray[j]) && !value.getRegistration().toLowerCase().contains(filterStringArray[j]) && value.getId() != -1) {
						isOk = false;
						break;
				} 
			}
			if (isOk) {
				filteredValues.add(value);
			}
		}
		Vehicle filteredArray[] = new Vehicle[filteredValues.size()];
		filteredValues.toArray(filteredArray);
		setVehicles(filteredArray, false);
	}

}
