/*
 * A spinner that lists countries, each row showing the country name beside a flag drawable looked
 * up by name at runtime. Both constructors fill countryList and attach the adapter. The adapter
 * and selectCountry share that list, so spinner positions match indexes in countryList.
 * selectCountry picks a row by country code and leaves the selection alone when no code matches.
 */
package com.DalvoVan.Controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;

import com.DalvoVan.Models.Country;
import com.DalvoVan.R;

import java.util.ArrayList;
import java.util.Collections;

public class CountrySelect extends AppCompatSpinner {

    /**
     * Backing list of the adapter. selectCountry indexes into this same list, so its order must
     * match the rows the spinner shows.
     */
    public ArrayList<Country> countryList;

    public CountrySelect(Context context, AttributeSet attrs) {
        super(context, attrs);
        constr(context);
    }
    public CountrySelect(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        constr(context);
    }

    /**
     * Called from both constructors. In the layout editor the real country data is not loaded, and
     * a single placeholder entry with code * is shown instead.
     */
    private void constr(Context context){
        //Populate list of countries
        if (!getRootView().isInEditMode()) {
            countryList = Country.populateCountryList(context);
        } else {
            countryList = new ArrayList<>(Collections.singleton(new Country("All countries and territories", "*")));
        }

        //Set adapter to populate country list spinner control
        CountryFlagsAdapter spinnerCountriesAdapter = new CountryFlagsAdapter(context, R.layout.spinner_item, countryList);
        setAdapter(spinnerCountriesAdapter);

    }

    /**
     * Adapter that draws both the closed spinner and its drop-down rows with the same spinner_item
     * layout, through drawCustomItem.
     */
    private class CountryFlagsAdapter extends ArrayAdapter<Country> {

        CountryFlagsAdapter(Context context, int textViewResourceId, ArrayList<Country> objects) {
            super(context, textViewResourceId, objects);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            return drawCustomItem(position, convertView, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
            return drawCustomItem(position, convertView, parent);
        }

        @SuppressLint("DiscouragedApi")
        View drawCustomItem(int position, View convertView, ViewGroup parent) {
            // Inflates a new row only when the spinner offers no recycled view to reuse; a reused
            // row is overwritten below.
            if(convertView==null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.spinner_item, parent, false);
            }
            Country country = getItem(position);
            if(country!=null) {
                TextView tView = (TextView) convertView.findViewById(R.id.text1);
                tView.setText(country.name);

                // The drawable name comes from the code, so code de gives flag_de; the * code maps
                // to globe_ic instead.
                String flagName = "flag_" + country.code;

                if (country.code.equals("*"))
                    flagName = "globe_ic";

                // Looks the name up among the drawables of the app's own package at runtime, so a
                // new flag needs only a drawable whose name matches.
                int resId = this.getContext().getResources().getIdentifier (flagName, "drawable", "com.DalvoVan");

                // getIdentifier returns 0 when no drawable has that name, and then a recycled
                // row's icon is cleared.
                if(resId>0) {
                    Drawable flag = ContextCompat.getDrawable(this.getContext(), resId);
                    flag.setBounds(0, 100, 0, 0);
                    tView.setCompoundDrawablePadding(10);
                    tView.setCompoundDrawablesWithIntrinsicBounds(flag, null, null, null);
                } else
                    tView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
            return  convertView;
        }

    }

    /**
     * Linear search for the first entry whose code equals country_code. If none matches, counter
     * ends equal to the list size (3 for a three-entry list), and the current selection is kept.
     */
    public void selectCountry(String country_code) {
        int counter = 0;
        while(counter<countryList.size())
            if(!countryList.get(counter).code.equals(country_code))
                counter++;
            else
                break;

        if(counter!=countryList.size())
            setSelection(counter);

    }
}
