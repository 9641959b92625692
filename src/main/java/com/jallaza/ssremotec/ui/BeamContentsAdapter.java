package com.jallaza.ssremotec.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.jallaza.ssremotec.R;

public class BeamContentsAdapter extends ArrayAdapter {
    /**
     * The loader is one process-wide instance, so its configuration and caches are shared with
     * every other user of getInstance().
     */
    private final ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * These per-adapter options apply to every thumbnail load, while the defaults in the
     * constructor apply only to calls that pass no options.
     */
    private DisplayImageOptions displayOptions;

    static class ViewHolder {
        public ImageView thumbnail;
        public TextView name;
    }

    @Override
    public void add(Object object) {
        // Any argument that is not a String fails here with a ClassCastException, which keeps the
        // list holding only paths.
        addItem((String) object);
    }

    public String getPath(int position) {
        // This goes to super.getItem because getItem is overridden to call getPath, and calling
        // this.getItem would loop forever.
        return (String) super.getItem(position);
    }

    @Override
    public Object getItem(int position) {
        return getPath(position);
    }

    public BeamContentsAdapter(Context context, int resource) {
        super(context, resource);

        // Only the first adapter created in the process configures the loader; later adapters
        // reuse that configuration, and init is not called twice.
        if (!imageLoader.isInited()) {
            DisplayImageOptions defaultOptions =
                    new DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .build();

            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                    .defaultDisplayImageOptions(defaultOptions)
                    .imageDownloader(new AuthImageDownloader(context, 5000, 200000))
                    .build();

            imageLoader.init(config);
        }

        BitmapFactory.Options imageDecoderOptions = new BitmapFactory.Options();
        // This decodes each image at one eighth of its width and height, so a 4000×3000 photo
        // becomes 500×375.
        imageDecoderOptions.inSampleSize = 8;

        displayOptions =
                new DisplayImageOptions.Builder()
                        .resetViewBeforeLoading(true)
                        .decodingOptions(imageDecoderOptions)
                        .cacheOnDisk(true)
                        .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .considerExifParams(true)
                        .displayer(new FadeInBitmapDisplayer(300))
                        .build();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row is inflated and wired up only when the list has no recycled view to offer.
        if (convertView == null) {
            convertView =  LayoutInflater.from(getContext()).
                    inflate(R.layout.fragment_beam_contents_item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.thumbnail = (ImageView) convertView.findViewById(R.id.beam_contents_thumb);
            viewHolder.name = (TextView) convertView.findViewById(R.id.image_name);
            // The thumbnail carries its name label so the load callback can fill it in
            viewHolder.thumbnail.setTag(viewHolder.name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        String uri = String.format("file://%s", getPath(position));
        // The label takes this row's file name at once, whatever becomes of the thumbnail's load.
        viewHolder.name.setText(uri.substring(uri.lastIndexOf("/") + 1));
        imageLoader.displayImage(uri, viewHolder.thumbnail, displayOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                if (view instanceof ImageView) {
                    ImageView iv = (ImageView) view;
                    iv.setImageBitmap(bitmap);
                }

                Object tagObj = view.getTag();
                // The label is only made visible once a load completes; getView has already set its
                // text, so a recycled row never shows the previous item's name.
                if (tagObj != null && tagObj instanceof TextView) {
                    TextView tv = (TextView) tagObj;
                    tv.setVisibility(View.VISIBLE);
                    // Show only the file name part of the URI
                    int slash = s.lastIndexOf("/");
                    int nameStart = Math.min(s.length()-1, slash + 1);
                    if (slash != -1)
                        tv.setText(s.substring(nameStart));
                    else
                        tv.setText(s);
                }
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });
        return convertView;
    }

    public void addItem(String object){
        // This adds straight to the base list, skipping the overridden add and its cast.
        super.add(object);
    }
}
