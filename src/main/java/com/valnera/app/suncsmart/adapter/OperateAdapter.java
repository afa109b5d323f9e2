/*
 * Shows a list of drawables, one ImageView per row, and recycles row views through a holder kept
 * in each view's tag. addItem appends a drawable and redraws the list.
 */
package com.valnera.app.suncsmart.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.valnera.app.suncsmart.R;

import java.util.ArrayList;

public class OperateAdapter extends BaseAdapter {

    private ArrayList<Drawable> mLst=new ArrayList<>();


    public class OperateViewHolder{
        public ImageView iv_operate;

        public OperateViewHolder(View rootview){
            iv_operate=rootview.findViewById(R.id.iv_operate);
        }

    }


    @Override
    public int getCount() {
        return mLst.size();
    }

    @Override
    public Object getItem(int position) {
        return mLst.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OperateViewHolder holder;
        // A row is inflated only when no recycled view is passed in. Otherwise the holder stored
        // in that view's tag is reused and only its image is replaced.
        if(convertView==null){
            convertView= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_operate,null);
            holder=new OperateViewHolder(convertView);
            convertView.setTag(holder);
        }else{
            holder=(OperateViewHolder)convertView.getTag();
        }
        Drawable drawable=mLst.get(position);
        holder.iv_operate.setImageDrawable(drawable);
        return convertView;
    }

    public void addItem(Drawable drawable){
        mLst.add(drawable);
        notifyDataSetChanged();
    }
}
