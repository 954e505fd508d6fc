/*
 * Fills balance-report rows from DocumentInfo items in one of two layouts, chosen once by
 * numbered: rows labelled by document number, or dated rows with an extra balance column. getView
 * inflates rep_balance_row only when no recycled view is given, caches its TextViews in a
 * BalanceRowHolder stored as the view's tag, and rebinds them for each position.
 */
package com.rallerel.vadim.sales_system;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Locale;

class BalanceListAdapter extends ArrayAdapter<DocumentInfo> {

	private final DateFormat dateFormat;
	/**
	 * Fixed for the adapter's life, so every recycled row has the same holder shape as the rows
	 * this adapter inflates.
	 */
	private final boolean numbered;

	BalanceListAdapter(Context context, ArrayList<DocumentInfo> items, boolean numbered) {
		super(context, R.layout.rep_balance_row, items);
		this.numbered = numbered;
		dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		BalanceRowHolder holder;
		if (view == null) {
			holder = new BalanceRowHolder();
			LayoutInflater inflater = LayoutInflater.from(getContext());
			view = inflater.inflate(R.layout.rep_balance_row, parent, false);
			holder.itemView = view.findViewById(R.id.item_balance_rep);
			holder.quantityView = view.findViewById(R.id.quant_balance_rep);
			holder.sumView = view.findViewById(R.id.sum_balance_rep);
			// The balance view is looked up only for dated rows; in numbered mode it stays null
			// and is never read.
			if (!numbered) {
				holder.balanceView = view.findViewById(R.id.balance_balance_rep);
			}
			view.setTag(holder);
		} else {
			holder = (BalanceRowHolder)view.getTag();
		}
		DocumentInfo docInfo = getItem(pos);
		if (numbered) {
			String doc = "N {0}";
			holder.itemView.setText(MessageFormat.format(doc, docInfo.docNumber));
		} else {
			holder.itemView.setText(dateFormat.format(docInfo.date));
		}
		// quantityIn goes to the quantity column and quantityOut to the sum column.
		holder.quantityView.setText(String.valueOf(docInfo.quantityIn));
		holder.sumView.setText(String.valueOf(docInfo.quantityOut));
		if (!numbered) {
			holder.balanceView.setText(String.valueOf(docInfo.balance));
		}
		return view;
	}

	private static class BalanceRowHolder {
		TextView itemView;
		TextView quantityView;
		TextView sumView;
		TextView balanceView;
	}

}
