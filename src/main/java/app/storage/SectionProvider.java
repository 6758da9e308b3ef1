/*
 * Abstract source of numbered sections: subclasses supply the count, a title for each position and
 * a fragment for each position.
 */
package app.storage;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

public abstract class SectionProvider {

  private Bundle bundle;

  public abstract int getCount();

  public abstract String getTitle(Context context, int position);

  public abstract Fragment createFragment(int position);

  /**
   * Returns null until setBundle has been called.
   */
  protected Bundle getBundle() {
    return bundle;
  }

  public void setBundle(Bundle bundle) {
    this.bundle = bundle;
  }
}
