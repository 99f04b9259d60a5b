/*
 * Binds a list of countries to rows showing a flag image, a code and a dialing code. Rows are
 * reused through a holder kept in the view tag.
 */
package com.zalbetia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalbetia.database.model.Country;
import com.imchat.R;

import java.util.List;

public class CountryAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Country> countries;

	private class CountryViewHolder {
		ImageView flagView;
		TextView nameView;
		TextView dialCodeView;
	}

	public CountryAdapter(Context context, List<Country> countries) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.countries = countries;
	}

	@Override
	public int getCount() {
		return countries.size();
	}

	@Override
	public Object getItem(int i) {
		return countries.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	/**
	 * Same element as getItem, typed as Country.
	 */
	public Country getCountry(int i) {
		return countries.get(i);
	}

	@Override
	public View getView(int i, View rowView, ViewGroup viewGroup) {
		CountryViewHolder vh = null;

		Country country = countries.get(i);

		if (rowView == null) {
			rowView = inflater.inflate(R.layout.row_country, null);

			vh = new CountryViewHolder();
			vh.flagView = (ImageView) rowView.findViewById(R.id.im_flag);
			vh.nameView = (TextView) rowView.findViewById(R.id.tv_name);
			vh.dialCodeView = (TextView) rowView
					.findViewById(R.id.tv_dial_code);

			rowView.setTag(vh);
		} else {
			vh = (CountryViewHolder) rowView.getTag();
		}

		String name = country.getName();
		if (name != null) {
			ImageLoader.getInstance().displayImage(
					"assets://flags/" + name.toLowerCase() + ".png",
					vh.flagView);
		}
		String code = country.getCode();
		if (code != null) {
			// The country code, not the name, fills the name view. Each of the three fields is set
			// only when its value is non-null.
			vh.nameView.setText(code);
		}
		String dialCode = country.getDialCode();
		if (dialCode != null) {
			vh.dialCodeView.setText(dialCode);
		}

		return rowView;
	}
}
