/*
 * Replaces MapView's usual tile provider with one that reads a single GEMF archive from external
 * storage. The constructor passes a tile size of 256 and a new ArchiveTileProvider, which opens
 * the archive once as the view is made. If the archive cannot be opened, the provider's file
 * module gets no archive to read tiles from. Rescaling of cached tiles on zoom can be switched off
 * through setUseScaleTileLooper, and getTileProvider returns the provider with its own type so
 * callers can reach that switch.
 */
package org.osmdroid.views;

import android.content.Context;
import android.graphics.Rect;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.MotionEvent;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.GEMFFileArchive;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

import java.io.File;
import java.io.IOException;

/**
 * The map view of the app: shows tiles only from the offline archive hortmap/Hortica.gemf on
 * external storage, never from the network.
 */
public class BoundedMapView extends MapView {

    public BoundedMapView(Context context, AttributeSet attrs) {
        super(context, 256, new DefaultResourceProxyImpl(context), new ArchiveTileProvider(context), null, attrs);
    }

    /** A clickable view would keep the touch; left unconsumed, MapView hands it to its gestures. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public ArchiveTileProvider getTileProvider() {
        // The cast holds because the constructor installs an ArchiveTileProvider.
        return (ArchiveTileProvider) super.getTileProvider();
    }

    /** Reads the tiles of the GEMF archive; may keep cached tiles unscaled while zooming. */
    public static class ArchiveTileProvider extends MapTileProviderArray {
        /**
         * Tiles are 256-pixel PNGs at zoom levels 12 to 16.
         */
        static final ITileSource SOURCE = new XYTileSource("Hortica", ResourceProxy.string.unknown, 12, 16, 256, ".png");
        private boolean mUseScaleTileLooper = true;

        ArchiveTileProvider(Context context) {
            // One receiver is made here and passed on, so the base provider and its file module
            // share it; that is why a second constructor takes it.
            this(new SimpleRegisterReceiver(context));
        }

        private ArchiveTileProvider(SimpleRegisterReceiver receiver) {
            super(SOURCE, receiver, new MapTileModuleProviderBase[]{
                    new MapTileFileArchiveProvider(receiver, SOURCE, openArchive())});
        }

        /**
         * Any IOException, including a missing file, yields an empty array, so the view can still
         * be built.
         */
        private static IArchiveFile[] openArchive() {
            File file = new File(Environment.getExternalStorageDirectory() + "/hortmap/Hortica.gemf");
            try {
                return new IArchiveFile[]{GEMFFileArchive.getGEMFFileArchive(file)};
            } catch (IOException e) {
                return new IArchiveFile[0];
            }
        }

        public void setUseScaleTileLooper(boolean useScaleTileLooper) {
            mUseScaleTileLooper = useScaleTileLooper;
        }

        @Override
        public void rescaleCache(int pNewZoomLevel, int pOldZoomLevel, Rect pViewPort) {
            // When switched off, the cache is left as it is across zoom changes.
            if (mUseScaleTileLooper) {
                super.rescaleCache(pNewZoomLevel, pOldZoomLevel, pViewPort);
            }
        }
    }
}
