/*
 * Base fragment that supplies fade animators for its own transitions. The transit and nextAnim
 * arguments are ignored, so the same pair of animators is returned for every kind of transition.
 */
package eu.jalvirix.dailycompanion.sections;

import android.animation.Animator;
import android.animation.AnimatorInflater;

import androidx.fragment.app.Fragment;

import com.dorvera.businessup.R;

public class AnimatedFragment extends Fragment {
    private Animator enterAnimator;
    private Animator exitAnimator;

    /**
     * Returns a fade-in animator when entering and a fade-out animator otherwise,
     * each loaded once and then reused.
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        if (enter) {
            if (enterAnimator == null) {
                // getActivity supplies the context, so the fragment must be attached when an
                // animator is first requested.
                enterAnimator = AnimatorInflater.loadAnimator(getActivity(), R.animator.fade_in);
            }
            return enterAnimator;
        } else {
            if (exitAnimator == null) {
                exitAnimator = AnimatorInflater.loadAnimator(getActivity(), R.animator.fade_out);
            }
            return exitAnimator;
        }
    }
}
