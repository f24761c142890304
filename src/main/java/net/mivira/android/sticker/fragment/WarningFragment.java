/*
 * Shows a warning page whose OK button clears the stored showWarning flag, sets the start header
 * and replaces the page with the first tutorial step.
 */
package net.mivira.android.sticker.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import net.mivira.android.sticker.R;
import net.mivira.android.sticker.activity.StartActivity;
import net.mivira.android.sticker.util2.WidgetPrefs;

public class WarningFragment extends AnimatedFragment implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_warning, container, false);

        Button ok = (Button) v.findViewById(R.id.warning_ok_btn);
            ok.setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.warning_ok_btn) {
            // Flags are loaded before showWarning is cleared and saved, the same load-then-save
            // order TutorialFragment uses for showTutorial.
            WidgetPrefs prefs = new WidgetPrefs();
            prefs.loadFlags(getActivity());
            prefs.showWarning = false;
            prefs.saveShowWarning(getActivity());

            StartActivity activity = (StartActivity) getActivity();
            // tut1 is the header TutorialFragment shows for its first steps.
            activity.setHeaderBackground(R.drawable.tut1);

            TutorialFragment tutorialFragment = new TutorialFragment();
            // setStep is not called, so the tutorial opens at step 0; without addToBackStack, Back
            // does not return to this warning.
            getFragmentManager().beginTransaction().setCustomAnimations(getAnimFromLeft(), getRotateRight(), 0, 0)
                    .replace(R.id.start_activity_holder, tutorialFragment).commit();
            return;
        }
    }
}
