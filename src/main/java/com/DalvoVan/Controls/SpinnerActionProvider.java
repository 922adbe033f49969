/*
 * An action-bar item whose view is a Spinner inflated from a layout. The adapter, item-selected
 * listener and starting position are stored first and are applied only when onCreateActionView
 * builds the view. Setting them after that does not reach the spinner that already exists.
 */
package com.DalvoVan.Controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;

import androidx.core.view.ActionProvider;

import com.DalvoVan.R;

public class SpinnerActionProvider extends ActionProvider {

    Context mContext;
    Spinner mSpinner;
    BaseAdapter mAdapter;
    AdapterView.OnItemSelectedListener mOnItemSelectedListener;
    /**
     * Starting position, used only when the action view is created.
     */
    int mSelectedPosition;

    public SpinnerActionProvider(Context context) {
        super(context);
        mContext = context;
        mAdapter = null;
        mOnItemSelectedListener = null;
        mSelectedPosition = 0;
    }

    public void setOnItemSelectedListener (AdapterView.OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    public void setSpinnerAdapter (BaseAdapter adapter) {
        mAdapter = adapter;
    }

    public boolean hasSpinnerAdapter()
    {
        return mAdapter == null ? false : true;
    }

    public void selectItem(int position) {
        mSelectedPosition = position;
    }

    @Override
    public View onCreateActionView() {
        View actionView = LayoutInflater.from(mContext).inflate(R.layout.actionbar_spinner, null);
        mSpinner = (Spinner) actionView.findViewById(R.id.ab_select);
        mSpinner.setAdapter(mAdapter);
        mSpinner.setOnItemSelectedListener(mOnItemSelectedListener);
        // Position 0 is left as is, and a saved position is applied only when the adapter exists
        // and has at least one item.
        if (mSelectedPosition != 0 && hasSpinnerAdapter() && mAdapter.getCount() != 0)
            mSpinner.setSelection(mSelectedPosition);
        return actionView;
    }

}
