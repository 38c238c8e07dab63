/*
 * Shows a grid of stickers, COLUMNS wide, built by StickerAdapter in onCreateView, and passes each
 * tap to the host activity. onAttach requires that activity to be an
 * OnFragmentInteractionListener, and onDetach lets go of it again.
 */
package co.ixmelix.bigchat.bigchat.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.ixmelix.bigchat.bigchat.R;

/**
 * Sticker panel: shows the "default" pack in a grid and reports the tapped sticker's id to the
 * host activity.
 */
public class StickerPickerFragment extends Fragment {
    private static final int COLUMNS = 4;

    public interface OnFragmentInteractionListener {
        void onStickerClick(String stickerId);
    }

    private OnFragmentInteractionListener mListener;

    public static StickerPickerFragment newInstance() {
        return new StickerPickerFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host without the interface fails at attach time, with a message naming it, rather than
        // at the first tap.
        try {
            // The host activity must implement OnFragmentInteractionListener.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Cleared so that a tap arriving after detach is dropped by the null check in the click
        // listener instead of reaching an activity that is gone.
        mListener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With attachToRoot false, the fragment manager adds the returned view to the container
        // itself.
        View v = inflater.inflate(R.layout.fragment_sticker_picker, container, false);

        RecyclerView recyclerView = v.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), COLUMNS));
        StickerAdapter adapter = new StickerAdapter();
        // Set before any tap, as StickerAdapter requires.
        adapter.setOnClickListener(stickerId -> {
            if (mListener != null) {
                mListener.onStickerClick(stickerId);
            }
        });
        recyclerView.setAdapter(adapter);
        return v;
    }
}
