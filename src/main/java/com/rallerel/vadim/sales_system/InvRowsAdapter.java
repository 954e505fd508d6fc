package com.rallerel.vadim.sales_system;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

//for inventory rows list
class InvRowsAdapter extends ArrayAdapter<InvRowStore> {

	InvRowsAdapter(Context context, ArrayList<InvRowStore> rows) {
		super(context, R.layout.doc_inv_rows_view, rows);
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        InvRowStore item = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        View result;
        
        InvRowHolder viewHolder; // view lookup cache stored in tag
        
        // Inflates with attachToRoot false: the parent only supplies layout parameters, and the
        // ListView adds the view itself.
        if (convertView == null) {
            viewHolder = new InvRowHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            result = inflater.inflate(R.layout.doc_inv_rows_view, parent, false);
            // Views are looked up once per inflated row and kept in the tag. A recycled
            // convertView must come from this layout, so its tag is an InvRowHolder.
            viewHolder.idView = result.findViewById(R.id.id_inv_raw);
            viewHolder.goodsNameView = result.findViewById(R.id.goodsNameInvRaw);
            viewHolder.quantityView = result.findViewById(R.id.qntInvRaw);
            viewHolder.factView = result.findViewById(R.id.factInvRaw);
            viewHolder.diffView = result.findViewById(R.id.diffInvRaw);
            viewHolder.barcodeView = result.findViewById(R.id.barcodeInvRaw);
            
            result.setTag(viewHolder);
        } else {
            viewHolder = (InvRowHolder) convertView.getTag();
            result = convertView;
        }
        // Populate the data into the template view using the data object
        if (item != null) {
            // setText(int) would treat the id as a resource id, so it is converted to a String
            // first.
            viewHolder.idView.setText(String.valueOf(item.goods.getId()));
            viewHolder.goodsNameView.setText(item.goods.getName());
            viewHolder.quantityView.setText(item.quantity);
            viewHolder.factView.setText(item.quantityFact);
            viewHolder.diffView.setText(item.diff);
            // A null barcode shows as empty text.
            viewHolder.barcodeView.setText(item.goods.getBarcode());
        }
        // Return the completed view to render on screen
        return result;
    }
    
    // cache view fields to speed up ListView
    private static class InvRowHolder {
		TextView idView;
		TextView goodsNameView;
		TextView barcodeView;
		TextView quantityView;
		TextView factView;
		TextView diffView;
	}	
}
