/*
 * Lets the user pick an image through the system content chooser and shows it on the second appeal
 * page. The pick button starts the chooser from this fragment, and the result comes back to this
 * fragment's onActivityResult. The decoded bitmap is written to the host activity's bitmap field
 * and also set on the preview, so the activity holds the chosen photo.
 */
package cn.privedor.uwayparking.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.privedor.uwayparking.R;

import java.io.FileNotFoundException;

/**
 * 申诉第二页：选择行驶证照片，保存到界面的bitmap
 */
@SuppressLint("ValidFragment")
public class AppealsPhotoFragment extends Fragment {
    /**
     * Request code that onActivityResult matches to recognise the reply from the image chooser.
     */
    private static final int PICK_PHOTO_REQUEST_CODE = 1;
    private final LicensingAppealsActivity activity;
    private ImageView licensePhoto;

    public AppealsPhotoFragment(LicensingAppealsActivity activity) {
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_appeals_photo, container, false);
        licensePhoto = (ImageView) view.findViewById(R.id.licensePhoto);
        view.findViewById(R.id.pickPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started from the fragment rather than the activity, so the result is delivered
                // to this fragment's onActivityResult.
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PHOTO_REQUEST_CODE);
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result for another request code, leaves both the preview and the
        // stored bitmap unchanged.
        if (requestCode == PICK_PHOTO_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            try {
                // decodeStream returns null for data it cannot decode, and in that case the
                // preview is cleared as well.
                activity.bitmap = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(data.getData()));
                licensePhoto.setImageBitmap(activity.bitmap);
            } catch (FileNotFoundException e) {
                // If the content URI cannot be opened, the previously stored bitmap and the
                // preview stay as they were.
                e.printStackTrace();
            }
        }
    }
}
