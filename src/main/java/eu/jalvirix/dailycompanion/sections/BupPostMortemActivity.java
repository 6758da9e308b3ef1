/*
 * Shows a screen with two buttons: one runs the shared OpenEdaClickListener, and the other starts
 * MainActivity. Views are looked up through findCachedView, which keeps findViewById results per
 * id in a map created on first use.
 */
package eu.jalvirix.dailycompanion.sections;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import app.ViewIds;

import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.activity.MainActivity;

import java.util.HashMap;

public final class BupPostMortemActivity extends FragmentActivity {
    /**
     * Keys are view ids boxed as Integer values.
     */
    private HashMap viewCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.bup_post_mortem_layout);

        ((Button) this.findCachedView(ViewIds.button_open_eda)).setOnClickListener(
            OpenEdaClickListener.INSTANCE);

        ((Button) this.findCachedView(ViewIds.button_continue_bup)).setOnClickListener(
            new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
               Intent intent = new Intent(BupPostMortemActivity.this, MainActivity.class);
               BupPostMortemActivity.this.startActivity(intent);
            }
        });
    }

    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view;
        // A null result is stored, but because get then returns null again, the next call searches
        // the layout once more.
        if ((view = (View)this.viewCache.get(id)) == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }


}
