/*
 * Shows a fixed layout whose one button is wired to the shared EdaClickListener once the view
 * exists. Views are looked up through a lazily created id-to-view map. The map is filled on first
 * lookup and emptied when the view is destroyed, so cached references are dropped along with the
 * view hierarchy they came from. The section hooks it overrides do nothing.
 */
package eu.jalvirix.dailycompanion.sections.vehicle;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.ViewIds;

import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.sections.PermissionFragment;

import java.util.HashMap;

public final class EdaFragment extends PermissionFragment
{

    private HashMap viewCache;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.eda_presentation_layout, container, false);
    }

    @Override
    public void onVisibilityChanged(boolean visible)
    {
    }

    @Override
    public void onSectionClosing()
    {
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance)
    {
        super.onViewCreated(view, savedInstance);
        ((Button)this.findCachedView(ViewIds.button_open_eda)).setOnClickListener(EdaClickListener.INSTANCE);
    }

    @Override
    public void onReset()
    {
    }

    public void clearViewCache() {
        if (viewCache != null)
            viewCache.clear();
    }


    /**
     * Returns the cached view for id, or searches the fragment's root view and caches the result.
     * Before a root view exists it returns null without caching. A search that finds nothing
     * stores null, so that id is searched again on the next call.
     */
    public View findCachedView(int id) {
        View v;
        if(this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        v = (View)this.viewCache.get(Integer.valueOf(id));
        if(v == null) {
            v = this.getView();
            if(v == null) {
                v = null;
            }
            else {
                v = v.findViewById(id);
                this.viewCache.put(Integer.valueOf(id), v);
            }
        }

        return v;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Clearing after the view is torn down means a recreated view is searched afresh instead
        // of reusing views from the old hierarchy.
        this.clearViewCache();
    }
}
