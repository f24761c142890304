/*
 * Shows one page of a tutorial that runs from step 0 to step 12. When the host activity reports
 * storage permission, it also exports saved widget labels to text files, once. setStep chooses the
 * title, root image, header drawable, back-stack tag and button alignment for a step, and
 * onCreateView applies them, with special layouts for steps 4, 5, 10 and 12. Each OK press up to
 * step 11 replaces this fragment with a new instance for the next step. At step 12 the press
 * clears showTutorial and swaps in HistoryFragment. The export runs in an AsyncTask using the
 * application context captured on the main thread.
 */
package net.mivira.android.sticker.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import net.mivira.android.sticker.R;
import net.mivira.android.sticker.activity.BaseActivity;
import net.mivira.android.sticker.activity.StartActivity;
import net.mivira.android.sticker.util2.WidgetPrefs;

public class TutorialFragment extends AnimatedFragment implements View.OnClickListener {

    /**
     * These defaults describe step 0 and equal setStep's default branch, so a fragment never given
     * a step shows the first page.
     */
    private int titleResId = R.string.tutorial1;
    private int imageResId = R.drawable.tut11;
    private int backgroundResId = R.drawable.tut1;
    private String tag = "tut1";
    /**
     * Read by onCreateView and onClick, so setStep must be called before the fragment is shown;
     * onClick moves it from 0 up to 12.
     */
    private int step = 0;
    /**
     * RelativeLayout verb added to the OK button's inflated params on every step except 4, 5 and
     * 10, which replace those params outright.
     */
    private int layoutRule = RelativeLayout.ALIGN_PARENT_RIGHT;
    /**
     * Taken on the main thread, so the export still has it once the fragment is detached.
     */
    private Context appContext;


    /**
     * Runs exportStickers off the main thread.
     */
    private class SaveStickersTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            exportStickers();
            return null;
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        BaseActivity activity = (StartActivity) getActivity();
        if(activity != null) {
            // Without permission the export is skipped and permission is requested; only a later
            // onActivityCreated with permission granted starts it.
            if(activity.permissionGranted == false) {
                activity.requestStoragePermission();
            } else {
                // Captured before the task starts so the background thread can read it.
                appContext = activity.getApplicationContext();
                new SaveStickersTask().execute();
            }
        }
    }


    // Writes the text of every saved widget to a file on external storage, only once.
    private void exportStickers() {
        // Does nothing when appContext is null or when the oneTimeSave flag read by loadFlags is
        // already set.
        WidgetPrefs prefs = new WidgetPrefs();
        Context context = appContext;
        if(context != null) {
            prefs.loadFlags(context);
            if(prefs.oneTimeSave == false) {

                // Folder named after the app_name string at the root of external storage, created
                // with parent folders when missing.
                File folder = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));

                if (!folder.exists()) {
                    folder.mkdirs();
                }

                // Scans the fixed slots 0 to 999; a slot is written only when loadWidget returns
                // true, using prefs.label as it stands after that call.
                for (int i=0; i<1000; i++) {
                    if(prefs.loadWidget(context, i)) {
                        writeStickerFile(i, prefs.label, folder);
                    }
                }
                // The flag is saved after the loop even if some writes failed, because
                // writeStickerFile only prints its IOException; later calls then skip the export.
                prefs.oneTimeSave = true;
                prefs.saveOneTimeFlag(context);
            }
        }

    }




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tutorial, container, false);

        Button ok = (Button) v.findViewById(R.id.tutorial_ok_btn);
        ok.setOnClickListener(this);

        TextView text = (TextView) v.findViewById(R.id.fragment_tutorial_text);
        text.setText(getString(titleResId));

        // Steps 4 and 10 place the text below the button and center the button vertically at the
        // left edge. New params drop every rule from the layout file, and the margins of 20 are
        // pixels.
        if(step == 4 || step == 10) {
            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            textParams.addRule(RelativeLayout.BELOW, R.id.tutorial_ok_btn);
            text.setLayoutParams(textParams);

            RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            buttonParams.addRule(RelativeLayout.CENTER_VERTICAL);
            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            buttonParams.setMargins(20, 20, 20, 20);
            ok.setLayoutParams(buttonParams);
        } else if(step == 5) {

            // Step 5 places the text above the button and pins the button to the bottom-left
            // corner.
            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            textParams.addRule(RelativeLayout.ABOVE, R.id.tutorial_ok_btn);
            text.setLayoutParams(textParams);

            RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            buttonParams.setMargins(20, 20, 20, 20);
            ok.setLayoutParams(buttonParams);

        } else {
            // Other steps keep the inflated params and add one rule: step 2 adds ALIGN_PARENT_LEFT
            // and step 12 adds CENTER_HORIZONTAL to whatever the layout already set.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ok.getLayoutParams();
            params.addRule(layoutRule);
            ok.setLayoutParams(params);
        }



        // The last step uses a solid opaque color, so its image resource is not shown.
        if(step == 12) {
            RelativeLayout root = (RelativeLayout) v.findViewById(R.id.fragment_tutorial_root);
            root.setBackgroundColor(0xFF2F2F2F);
        } else {
            RelativeLayout root = (RelativeLayout) v.findViewById(R.id.fragment_tutorial_root);
            root.setBackgroundResource(imageResId);
        }

        // Assumes a StartActivity host; the header follows the step: tut1 for steps 0 to 5, tut2
        // for step 6, tut3 after that.
        StartActivity activity = (StartActivity) getActivity();
        activity.setHeaderBackground(backgroundResId);



        return v;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.tutorial_ok_btn) {
            // Steps 0 to 11 advance to a new fragment for step + 1, so OK on step 11 opens step
            // 12, and OK on step 12 ends the tutorial.
            if(step <= 11) {


                TutorialFragment nextStep = new TutorialFragment();
                nextStep.setStep(step+1);

                // Recorded under this page's tag, so Back returns to this step using the last two
                // animations.
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(getAnimFromLeft(), getRotateRight(), getAnimFromRight(), getRotateLeft()).addToBackStack(tag)
                        .replace(R.id.start_activity_holder, nextStep).commit();
            } else {
                // Finishing clears showTutorial, passes -1 to setHeaderBackground and shows
                // HistoryFragment without a back stack entry.
                WidgetPrefs prefs = new WidgetPrefs();
                prefs.loadFlags(getActivity());
                prefs.showTutorial = false;
                prefs.saveShowTutorial(getActivity());

                StartActivity activity = (StartActivity) getActivity();
                activity.setHeaderBackground(-1);
                HistoryFragment historyFragment = new HistoryFragment();
                getFragmentManager().beginTransaction().replace(R.id.start_activity_holder, historyFragment).commit();
            }
            return;
        }
    }

    /**
     * Stores the step and loads its page data. Values outside 1 to 12 fall to the step-0 page
     * while step keeps the given value: setStep(13) shows the first page, but onClick then sees 13
     * > 11 and finishes.
     */
    public void setStep(int step) {
        this.step = step;
        switch (step) {
            case 1:
                titleResId = R.string.tutorial2;
                imageResId = R.drawable.tut12;
                backgroundResId = R.drawable.tut1;
                tag = "tut2";
                layoutRule = RelativeLayout.ALIGN_PARENT_RIGHT;
                break;
            case 2:
                titleResId = R.string.tutorial3;
                imageResId = R.drawable.tut13;
                backgroundResId = R.drawable.tut1;
                layoutRule = RelativeLayout.ALIGN_PARENT_LEFT;
                tag = "tut3";
                break;
            case 3:
                titleResId = R.string.tutorial4;
                imageResId = R.drawable.tut14;
                backgroundResId = R.drawable.tut1;
                tag = "tut4";
                layoutRule = RelativeLayout.ALIGN_PARENT_RIGHT;
                break;
            case 4:
                titleResId = R.string.tutorial5;
                imageResId = R.drawable.tut15;
                backgroundResId = R.drawable.tut1;
                tag = "tut5";
                layoutRule = RelativeLayout.ALIGN_PARENT_LEFT;
                break;
            case 5:
                titleResId = R.string.tutorial6;
                imageResId = R.drawable.tut16;
                backgroundResId = R.drawable.tut1;
                tag = "tut6";
                layoutRule = RelativeLayout.ALIGN_PARENT_LEFT;
                break;
            case 6:
                titleResId = R.string.tutoria21;
                imageResId = R.drawable.tut21;
                backgroundResId = R.drawable.tut2;
                tag = "tut7";
                layoutRule = RelativeLayout.ALIGN_PARENT_LEFT;
                break;
            case 7:
                titleResId = R.string.tutoria31;
                imageResId = R.drawable.tut31;
                backgroundResId = R.drawable.tut3;
                tag = "tut8";
                layoutRule = RelativeLayout.ALIGN_PARENT_LEFT;
                break;
            case 8:
                titleResId = R.string.tutoria32;
                imageResId = R.drawable.tut32;
                backgroundResId = R.drawable.tut3;
                tag = "tut9";
                layoutRule = RelativeLayout.ALIGN_PARENT_LEFT;
                break;
            case 9:
                titleResId = R.string.tutoria4;
                imageResId = R.drawable.tut4;
                backgroundResId = R.drawable.tut3;
                tag = "tut10";
                layoutRule = RelativeLayout.ALIGN_PARENT_LEFT;
                break;
            case 10:
                titleResId = R.string.tutoria5;
                imageResId = R.drawable.tut5;
                backgroundResId = R.drawable.tut3;
                tag = "tut11";
                layoutRule = RelativeLayout.ALIGN_PARENT_LEFT;
                break;
            case 11:
                titleResId = R.string.tutoria6;
                imageResId = R.drawable.tut6;
                backgroundResId = R.drawable.tut3;
                tag = "tut12";
                layoutRule = RelativeLayout.ALIGN_PARENT_LEFT;
                break;
            case 12:
                // Step 12 reuses step 11's image resource and centers the button horizontally.
                titleResId = R.string.tutoria7;
                imageResId = R.drawable.tut6;
                backgroundResId = R.drawable.tut3;
                tag = "tut13";
                layoutRule = RelativeLayout.CENTER_HORIZONTAL;
                break;
            default:
                titleResId = R.string.tutorial1;
                imageResId = R.drawable.tut11;
                backgroundResId = R.drawable.tut1;
                tag = "tut1";
                layoutRule = RelativeLayout.ALIGN_PARENT_RIGHT;
        }
    }



    /**
     * Relies on appContext, already null-checked by exportStickers. The file name is app_name plus
     * the slot index, so index 7 gives app_name followed by 7.txt. The file opens in append mode,
     * so each export adds one block after earlier content.
     */
    private void writeStickerFile(int index, String history, File saveDir) {

        File file = new File(saveDir, appContext.getString(R.string.app_name)+index+".txt");
        try (FileWriter writer = new FileWriter(file, true)) {

            Date now = new Date();
            // Time and date use the default locale's medium styles, with the time written first.
            String time = DateFormat.getTimeInstance(DateFormat.MEDIUM).format(now);
            String date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(now);


            writer.append("----------  "+time+", "+date+"  ----------\n");
            // Every STICKERDONE occurrence is removed from the text, which is then followed by a
            // blank line.
            writer.append(history.replace("STICKERDONE", "")+"\n\n");

            writer.flush();
        } catch(IOException e) {
            // The exception is printed and not rethrown; try-with-resources still closes the
            // writer.
            e.printStackTrace();
        }

    }
}
