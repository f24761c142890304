/*
 * Lists the files in the app-named folder on external storage, newest first, and shows the text of
 * a tapped file in the main area after closing the side drawer. The list is built once in
 * onCreateView, and fileNames, the adapter's backing list, is what onItemClick uses to rebuild
 * each path. On Android O and later, when widget pinning is supported, the add button opens a
 * popup that requests pinning one of three widget providers and then finishes the activity.
 */
package net.mivira.android.sticker.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.mivira.android.sticker.R;
import net.mivira.android.sticker.widget.SVWidget;
import net.mivira.android.sticker.widget.SimpleWidget;
import net.mivira.android.sticker.widget.StickerWidget;

public class HistoryFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    private ArrayList<String> fileNames;
    private ListView filesList;
    private TextView fileText;
    private LinearLayout emptyView;
    private DrawerLayout drawerLayout;
    private LinearLayout sideMenu;
    private Button addButton;

    /**
     * Back closes the open drawer first and otherwise finishes the activity; it returns true in
     * both cases, so the caller can treat the press as handled.
     */
    public boolean onBackPressed() {
        if (drawerLayout.isDrawerOpen(sideMenu)) {
            drawerLayout.closeDrawer(sideMenu);
        } else
            getActivity().finish();

        return true;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.menu_button:
                drawerLayout.openDrawer(sideMenu);
                break;
            case R.id.add_button:

                // Density converts the popup offsets from dp to pixels, e.g. 70 dp at density 2.0
                // becomes 140 px.
                float scale = getActivity().getBaseContext().getResources().getDisplayMetrics().density;

                View popupView = ((LayoutInflater) getActivity().getBaseContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_create_layout, null);

                // The final true makes the popup focusable; together with the background drawable
                // set below it can be closed by touching outside it on older Android versions.
                final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);

                popupView.findViewById(R.id.add_simple_button).setOnClickListener(view -> addWidget(SimpleWidget.class, popupWindow));
                popupView.findViewById(R.id.add_pro_button).setOnClickListener(view -> addWidget(StickerWidget.class, popupWindow));
                popupView.findViewById(R.id.add_cards_button).setOnClickListener(view -> addWidget(SVWidget.class, popupWindow));

                popupWindow.setBackgroundDrawable(new BitmapDrawable());

                // Placed at the bottom-right of the window holding addButton, 70 dp in from the
                // right edge and 50 dp up from the bottom.
                popupWindow.showAtLocation(addButton, Gravity.RIGHT | Gravity.BOTTOM, (int) (70 * scale), (int) (50 * scale));
                break;
        }

    }

    public HistoryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_history, container, false);

        sideMenu = (LinearLayout) view.findViewById(R.id.side_menu_layout);
        drawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
        drawerLayout.setVisibility(View.VISIBLE);
        sideMenu.setVisibility(View.VISIBLE);

        filesList = (ListView) view.findViewById(R.id.files_list_view);

        fileText = (TextView) view.findViewById(R.id.file_text);

        ImageButton menuButton = (ImageButton) view.findViewById(R.id.menu_button);
        menuButton.setOnClickListener(this);

        addButton = (Button) view.findViewById(R.id.add_button);
        addButton.setOnClickListener(this);

        // The add button, arrow and creation hint are turned on only when pinning is supported;
        // otherwise they keep their layout defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppWidgetManager appWidgetManager = getActivity().getSystemService(AppWidgetManager.class);
            if (appWidgetManager.isRequestPinAppWidgetSupported()) {
                addButton.setVisibility(View.VISIBLE);
                ((ImageView) view.findViewById(R.id.create_arrow)).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.select_or_create_tv)).setText(R.string.select_or_create);
            }
        }

        emptyView = (LinearLayout) view.findViewById(R.id.history_empty_view);

        fileNames = new ArrayList<>();

        // The same folder path is rebuilt in onItemClick, so both places must change together.
        File folder = new File(android.os.Environment.getExternalStorageDirectory(), getResources().getString(R.string.app_name));

        // listFiles returns null when the folder is missing or unreadable, which leaves the list
        // empty.
        File[] files = folder.listFiles();

        if (files != null) {

            // Lists the folder again and sorts that result, which is what fills fileNames.
            List<File> fileList = Arrays.asList(folder.listFiles());
            // Newest files first
            Collections.sort(fileList, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    // The arguments are swapped, so larger lastModified values sort first: times
                    // 200 and 100 order as 200, then 100.
                    return Long.compare(f2.lastModified(), f1.lastModified());
                }
            });
            if (fileList != null && fileList.size() > 0) {
                for (File file : fileList) {
                    fileNames.add(file.getName());
                }
            }
        }

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_files, fileNames);

        // An empty fileNames shows files_empty_view in place of the list.
        filesList.setEmptyView(view.findViewById(R.id.files_empty_view));
        filesList.setAdapter(arrayAdapter);
        filesList.setOnItemClickListener(this);

        return view;
    }

    /**
     * Asks the launcher to pin an instance of widgetClass, with a broadcast to that same class as
     * the success callback. Below Android O nothing happens; on O and later the popup is dismissed
     * and the activity finished whether or not pinning is supported.
     */
    void addWidget(Class<?> widgetClass, PopupWindow popupWindow) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppWidgetManager appWidgetManager = getActivity().getSystemService(AppWidgetManager.class);
            ComponentName myProvider = new ComponentName(getActivity(), widgetClass);
            if (appWidgetManager.isRequestPinAppWidgetSupported()) {
                Intent pinnedWidgetCallbackIntent = new Intent(getActivity(), widgetClass);
                Bundle bundle = new Bundle();
                bundle.putString("EXTRA_STRING", "extra");
                pinnedWidgetCallbackIntent.putExtras(bundle);
                // With request code 0 and FLAG_UPDATE_CURRENT, a call for the same widget class
                // reuses the existing pending broadcast and replaces its extras.
                PendingIntent successCallback = PendingIntent.getBroadcast(getActivity(), 0,
                        pinnedWidgetCallbackIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                appWidgetManager.requestPinAppWidget(myProvider, null, successCallback);
            }
            popupWindow.dismiss();
            getActivity().finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // Closes the drawer, then reads the whole file line by line, adding a newline after each
        // line.
        drawerLayout.closeDrawer(sideMenu);
        StringBuilder text = new StringBuilder();
        File folder = new File(android.os.Environment.getExternalStorageDirectory(), getResources().getString(R.string.app_name));
        // The position matches fileNames, because the adapter wraps that same list.
        File file = new File(folder, fileNames.get(position));
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Runs even when reading fails, so the view shows whatever was read before the error,
            // possibly nothing, and the empty placeholder is hidden either way.
            emptyView.setVisibility(View.GONE);
            fileText.setText(text);
        }

    }
}
