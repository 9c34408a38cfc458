/*
 * Shows a title-less dialog with a tone's details. showDialog builds the fragment from the
 * caller's bundle. onCreateView reads the Tone from that bundle, fills the six text views from it
 * and wires the close icon to dismiss.
 */
package br.com.fenrofen.rbt.tone;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.dataprovider.model.Tone;

public class ToneInfoDialog extends DialogFragment {

    private TextView songTitleTv;
    private TextView songAuthorTv;
    private TextView songSingerTv;
    private TextView songAlbumTv;
    private TextView recorderCreditsTv;
    private TextView editorCreditsTv;
    private ImageView closeButton;
    private Tone tone;

    /**
     * Static entry point. The bundle becomes the fragment arguments and must carry a Serializable
     * Tone under the key EXTRA_TONE, which onCreateView reads. ToneInfoDialog is the tag the
     * fragment manager stores it under.
     */
    public static void showDialog(android.support.v4.app.FragmentManager fragmentManager, Bundle bundle) {

        ToneInfoDialog dialg = new ToneInfoDialog();
        dialg.setArguments(bundle);
        dialg.show(fragmentManager, "ToneInfoDialog");
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature has to be requested before the dialog's content view is set, which
        // the framework does later, so it is done right after the dialog is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                       @Nullable Bundle savedInstanceState) {
        // Not attached here, because the dialog fragment adds the returned view to its dialog
        // itself.
        View rootView = inflater.inflate(R.layout.rbt_dialog_tone_info, container, Boolean.FALSE);
        songTitleTv = rootView.findViewById(R.id.rbt_tone_info_dialog_title);
        songAuthorTv = rootView.findViewById(R.id.rbt_tone_info_dialog_autor);
        songSingerTv = rootView.findViewById(R.id.rbt_tone_info_dialog_singer);
        songAlbumTv = rootView.findViewById(R.id.rbt_tone_info_dialog_album);
        recorderCreditsTv = rootView.findViewById(R.id.rbt_tone_info_dialog_recorder_credits);
        editorCreditsTv = rootView.findViewById(R.id.rbt_tone_info_dialog_editors_credits);
        closeButton = rootView.findViewById(R.id.rbt_tone_info_close_bt);

        // Arguments must have been set, as showDialog does. Without a tone in them, the text views
        // keep the layout's own text.
        tone = (Tone) getArguments().getSerializable("EXTRA_TONE");

        if (tone != null) {
            songTitleTv.setText(tone.getName());
            songAuthorTv.setText(tone.getAuthorName());
            // The singer is dereferenced directly, so a tone shown here needs a non-null singer.
            songSingerTv.setText(tone.getSinger().getName());
            songAlbumTv.setText(tone.getAlbumName());
            recorderCreditsTv.setText(tone.getPublisher());
            editorCreditsTv.setText(tone.getRecordLabel());
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return rootView;
    }
}
