/*
 * Fragment base class whose empty override ignores user-visible hints.
 */
package com.DalvoVan.Controls;

import androidx.fragment.app.Fragment;

public class FixedFragment extends Fragment {
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {}
}
