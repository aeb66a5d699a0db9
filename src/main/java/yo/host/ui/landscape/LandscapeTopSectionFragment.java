/*
 * Shows the top section of the landscape organizer screen and the dialog for choosing where a
 * landscape is shown, leaving every decision to a LandscapeOrganizerViewModel shared with the host
 * activity. Clicks on the edit, restore and scope controls are forwarded to the view model. The
 * header and confirm LiveData it exposes drive updateTopSection and updateLocationDialog. Both
 * observers are registered before viewModel.updateHeader is called at the end of view creation.
 */
package yo.host.ui.landscape;

import android.app.Activity;
import android.app.AlertDialog;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import rs.lib.locale.Strings;
import rs.lib.ui.ChoiceItem;
import rs.lib.util.Assert;
import yo.app.R;
import yo.host.ui.landscape.viewmodel.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.viewmodel.state.DialogState;
import yo.host.ui.landscape.viewmodel.state.ui.HeaderState;
import yo.lib.android.BaseFragment;
import yo.lib.android.view.PropertyView;

public class LandscapeTopSectionFragment extends BaseFragment {

    private Button editButton;
    private View restoreGalleryButton;
    private LandscapeOrganizerViewModel viewModel;
    /**
     * The scope dialog currently on screen, or null; updateLocationDialog uses it to avoid opening
     * a second copy and to know what to dismiss.
     */
    private AlertDialog dialog;
    private PropertyView bindingView;
    private View buttonsSection;

    @Override
    public View doCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.landscape_organizer_top_section_fragment, container, false);

        // Scoped to the activity, so every fragment of that activity that asks for this view model
        // class gets the same instance.
        viewModel = ViewModelProviders.of(getActivity()).get(LandscapeOrganizerViewModel.class);

        editButton = view.findViewById(R.id.edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewModel.onEditLandscapeClicked();
            }
        });
        editButton.setText(Strings.get("Edit Landscape"));

        buttonsSection = view.findViewById(R.id.buttons_section);
        restoreGalleryButton = view.findViewById(R.id.restore_user_gallery);
        restoreGalleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewModel.onRestoreLandscapesClicked();
            }
        });

        bindingView = view.findViewById(R.id.landscape_binding);

        int panelMargin = getResources().getDimensionPixelSize(R.dimen.base_content_margin);
        bindingView.setTopBottomPadding(panelMargin);
        bindingView.setTitle(Strings.get("Where to show the landscape?"));
        bindingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewModel.showScopeDialog();
            }
        });

        viewModel.getHeaderState().observe(this, new Observer<HeaderState>() {
            @Override
            public void onChanged(@Nullable HeaderState headerState) {
                update(headerState);
            }

            public void update(@Nullable HeaderState headerState) {
                updateTopSection(headerState);
            }
        });

        viewModel.getConfirmState().observe(this, new Observer<DialogState>() {
            @Override
            public void onChanged(@Nullable DialogState dialogState) {
                update(dialogState);
            }

            public void update(@Nullable DialogState dialogState) {
                updateLocationDialog(dialogState);
            }
        });

        viewModel.updateHeader();

        return view;
    }

    /**
     * Hides the whole buttons section when the header is not visible and then stops, so the scope
     * row's visibility and summary are only updated while the section shows.
     */
    private void updateTopSection(HeaderState state) {
        buttonsSection.setVisibility(state.visible ? View.VISIBLE : View.GONE);
        if (!state.visible) return;

        bindingView.setVisibility(state.showScopeSelector ? View.VISIBLE : View.GONE);
        bindingView.setSummary(state.scopeLabel);
    }

    /**
     * Reconciles the dialog with the confirm state. A null state forgets the current dialog
     * without dismissing it, and visible false dismisses an open one. Visible true with an open
     * dialog changes nothing, while visible true with none builds and shows a new one, so repeated
     * visible states never stack dialogs.
     */
    private void updateLocationDialog(DialogState state) {
        if (state == null) {
            dialog = null;
            return;
        }

        if (dialog != null && !state.visible) {
            dialog.dismiss();
            dialog = null;
            return;
        }

        if (dialog != null && state.visible) return;
        if (!state.visible) return;

        final Activity activity = getActivity();
        Assert.notNull(activity, "activity null");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(Strings.get("Where to show the landscape?"));

        // Each label becomes a choice whose id is its index as text. For three labels with
        // checkedItem 2 the ids are "0", "1" and "2", only the third is checked, and only the
        // second (index 1) gets the summary line.
        List<ChoiceItem> items = new ArrayList<>();
        CharSequence[] labels = state.items;
        int selectedIndex = state.checkedItem;
        for(int i = 0; i < labels.length; i++) {
            ChoiceItem item = new ChoiceItem(Integer.toString(i), labels[i].toString());
            items.add(item);
            if (i == 1) {
                item.summary = Strings.get("Keep the landscape while moving between cities");
            }
            item.checked = i == selectedIndex;
        }

        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A custom adapter lets each row show a title, an optional HTML summary and a radio
        // button; selectedIndex is also passed to the dialog as its checked position.
        builder.setSingleChoiceItems(new ArrayAdapter<ChoiceItem>(activity, R.layout.checked_property_view_layout, items) {

            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    // A row is inflated only when the list has no view to recycle. Padding and
                    // content are reapplied every time, because a recycled row may still hold
                    // another item's values.
                    view = inflater.inflate(R.layout.checked_property_view_layout, parent, false);
                }

                int leftPadding = activity.getResources().getDimensionPixelSize(R.dimen.dialog_item_radio_left_margin);
                int rightPadding = activity.getResources().getDimensionPixelSize(R.dimen.triple_content_margin);
                int topBottomPadding = activity.getResources().getDimensionPixelSize(R.dimen.half_content_margin);
                view.setPadding(leftPadding, topBottomPadding, rightPadding, topBottomPadding);

                ChoiceItem item = getItem(position);

                TextView titleView = view.findViewById(R.id.title);
                titleView.setText(item.title);

                // A null summary is rendered as empty text and its view is hidden, so only the
                // index 1 row shows a second line.
                String summary = item.summary != null ? item.summary : "";

                TextView summaryView = view.findViewById(R.id.summary);
                summaryView.setText(Html.fromHtml(summary));
                summaryView.setVisibility(TextUtils.isEmpty(item.summary) ? View.GONE : View.VISIBLE);

                RadioButton radio = view.findViewById(R.id.radio);
                radio.setChecked(item.checked);
                // The radio only mirrors item.checked; making it non-clickable and non-focusable
                // leaves taps to the list row, which reaches the dialog's click listener.
                radio.setClickable(false);
                radio.setFocusable(false);

                view.setTag(item);
                return view;
            }

        }, selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Reports the tapped position. A single-choice click does not close the dialog;
                // here it is closed only when a later confirm state arrives with visible false.
                viewModel.onOptionSelected(i);
            }
        });

        dialog = builder.create();
        // Back presses or outside taps cancel the dialog and the view model is told, but the
        // dialog field keeps its reference until the next confirm state.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                viewModel.onScopeDialogCanceled();
            }
        });
        dialog.show();
    }
}
