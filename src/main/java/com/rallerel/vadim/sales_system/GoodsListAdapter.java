/*
 * Shows goods rows with name, barcode, the code value (the selling price as GoodsRepository loads
 * it) and a deleted mark, with or without an id column. It can also narrow the shown rows by
 * barcode; both filters collect matches first and replace the adapter's contents only when
 * something matched.
 */
package com.rallerel.vadim.sales_system;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter over goods rows. The same list object is passed to the ArrayAdapter, so clear() and
 * addAll() in the filters rewrite this list as well, until the text filter has run: from then on
 * they rewrite the text filter's copy, which shows once it is filtered again.
 */
class GoodsListAdapter extends ArrayAdapter<Goods> implements Filterable, ListAdapter {

	private final ArrayList<Goods> items;
	/**
	 * When true, rows use the layout without the id column, and idView stays null in every holder.
	 */
	private final boolean noCode;

	GoodsListAdapter(Context context, ArrayList<Goods> items, boolean noCode) {
		super(context, R.layout.ref_row_view, items);
		this.items = items;
		this.noCode = noCode;
	}

	/**
	 * Keeps rows whose barcode equals text exactly. If nothing matches, the shown rows stay as
	 * they were; while the adapter still writes through to items, a match shrinks items too, so a
	 * later filter searches only the rows left.
	 */
	void filterByCode(String text) {
		final ArrayList<Goods> filtItems = new ArrayList<>();
		for (Goods goodsItem: items) {
			if (goodsItem != null && goodsItem.getBarcode().equals(text)) {
				filtItems.add(goodsItem);
			}
		}
		if (!filtItems.isEmpty()) {
			clear();
			addAll(filtItems);
			notifyDataSetChanged();
		}
	}

	/**
	 * Same as filterByCode but matches the end of the barcode: text "7890" keeps a row with
	 * barcode "4601234567890".
	 */
	void filterByCodeSuffix(String text) {
		final ArrayList<Goods> filtItems = new ArrayList<>();
		for (Goods goodsItem: items) {
		    if (goodsItem != null && goodsItem.getBarcode().endsWith(text)) {
		        filtItems.add(goodsItem);
            }
        }
		if (!filtItems.isEmpty()) {
		    clear();
		    addAll(filtItems);
		    notifyDataSetChanged();
        }
    }

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		Goods goodsItem = getItem(pos);
		GoodsRowHolder holder;
		if (view == null) {
			holder = new GoodsRowHolder();
			LayoutInflater inflater = LayoutInflater.from(getContext());
			if (noCode) {
				view = inflater.inflate(R.layout.ref_row_view_no_code, parent, false);
			} else {
				view = inflater.inflate(R.layout.ref_row_view, parent, false);
				holder.idView = view.findViewById(R.id.refGoodsID);
			}
			holder.delImage = view.findViewById(R.id.del_image);
			holder.nameView = view.findViewById(R.id.refGoodstextView);
			holder.stockView = view.findViewById(R.id.refGoodsStock);
			holder.barcodeView = view.findViewById(R.id.barcode);
			view.setTag(holder);
		} else {
			holder = (GoodsRowHolder)view.getTag();
		}
		if (goodsItem != null){
			if (!noCode) {
				holder.idView.setText(String.valueOf(goodsItem.getId()));
			}
			holder.nameView.setText(goodsItem.getName());
			holder.barcodeView.setText(goodsItem.getBarcode());
			holder.stockView.setText(goodsItem.getCode());
			// 1 marks a goods item as deleted
			if (goodsItem.getType() == 1) {
				holder.delImage.setImageResource(android.R.drawable.ic_delete);
			} else {
				// The icon must be cleared explicitly because a recycled row may still show the
				// mark of a deleted item.
				holder.delImage.setImageResource(0);
			}
		}
		else
		{
			// With no item only the icon is cleared; the text views keep whatever the recycled row
			// showed.
			holder.delImage.setImageResource(0);
		}

		return view;
	}

	private static class GoodsRowHolder {
		TextView idView;
		TextView nameView;
		TextView stockView;
		ImageView delImage;
		TextView barcodeView;
	}

}
