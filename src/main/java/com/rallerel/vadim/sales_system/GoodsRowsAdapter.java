package com.rallerel.vadim.sales_system;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

//for document goods rows list
class GoodsRowsAdapter extends ArrayAdapter<DocGoodsRow> {

    GoodsRowsAdapter(Context context, ArrayList<DocGoodsRow> rows) {
        super(context, R.layout.doc_goods_rows_view, rows);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        DocGoodsRow item = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        View result;

        GoodsRowHolder viewHolder; // view lookup cache stored in tag

        // Views are looked up once per inflated row and kept in the tag. A recycled convertView
        // must come from this layout, so its tag is a GoodsRowHolder.
        if (convertView == null) {
            viewHolder = new GoodsRowHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            result = inflater.inflate(R.layout.doc_goods_rows_view, parent, false);
            viewHolder.goodsView = result.findViewById(R.id.doc_row_goods);
            viewHolder.quantityView = result.findViewById(R.id.doc_row_quant);
            viewHolder.priceView = result.findViewById(R.id.doc_row_price);
            viewHolder.sumView = result.findViewById(R.id.doc_row_sum);

            result.setTag(viewHolder);
        } else {
            viewHolder = (GoodsRowHolder) convertView.getTag();
            result = convertView;
        }
        // Populate the data into the template view using the data object
        if (item != null) {
            viewHolder.goodsView.setText(item.goods.getName());
            viewHolder.quantityView.setText(item.quantity);
            // The price column shows sumOut followed by the per-unit discount in brackets, for
            // example "5(0.5)". discount must not be null; an empty string means no discount, as
            // listRows sets it.
            String price = item.sumOut;
            String discount = item.discount;
            if (discount.length() > 0)
                price += "("+discount+")";
            viewHolder.priceView.setText(price);
            // For type 4 rows this is the stored row total; for others it is the stored _sum,
            // formatted.
            viewHolder.sumView.setText(item.sum);
        }
        // Return the completed view to render on screen
        return result;
    }

    // cache view fields to speed up ListView
    private static class GoodsRowHolder {
        TextView goodsView;
        TextView quantityView;
        TextView priceView;
        TextView sumView;
    }
}
