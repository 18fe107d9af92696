/*
 * Runs paint mode: loads the book's sketch templates, puts one on a PaintSurfaceView and lets the
 * user pick brush width and colour through a colour list and two popovers. onCreate restores size,
 * colour and template index from the default preferences and onPause writes them back. The shared
 * Drawer supplies the thumbnail list, whose clicks call setCurrentItem; its PAINT button ends the
 * activity through drawerDidClose and its SHARE button calls share.
 */
package com.welbebex.android.qbook.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.Constants;
import com.welbebex.android.qbook.adapters.ColorSelectorAdapter;
import com.welbebex.android.qbook.content.SketchImage;
import com.welbebex.android.qbook.popovers.BrushPopover;
import com.welbebex.android.qbook.popovers.ColorPalettePopover;
import com.welbebex.android.qbook.views.PageThumbsAdapter;
import com.welbebex.android.qbook.views.PaintSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Paint mode: the user paints with a finger over a sketch template of the book, chosen from the
 * drawer's thumbnails. Brush size, colour and template are kept in the preferences for the next
 * opening.
 */
public class PaintActivity extends BaseActivity implements Constants {

    /**
     * Colours of the colour list, as #AARRGGBB so a stored colour can be found again.
     */
    private static final ArrayList<String> COLORS = new ArrayList<String>(Arrays.asList(
            "#FF000000", "#FFFFFFFF", "#FFF44336", "#FFFF9800", "#FFFFEB3B", "#FF4CAF50",
            "#FF2196F3", "#FF9C27B0", "#FF795548"));

    public List<SketchImage> sketchImages;
    public PaintSurfaceView paintSurfaceView;
    private Drawer drawer;
    private ColorSelectorAdapter colorSelectorAdapter;
    private SharedPreferences prefs;
    /**
     * Index into sketchImages of the template on the surface; stored as SKETCH_POS on pause.
     */
    private int sketchPos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String bookPath = intent.getStringExtra("bookPath");
        // A missing scaleFactor leaves template sizes unscaled. With loadFromAssets the templates
        // come from the assets at the given base size, 1024 by 768 by default; otherwise from the
        // book database at bookPath.
        double scaleFactor = intent.getDoubleExtra("scaleFactor", 1);
        if (intent.getBooleanExtra("loadFromAssets", false))
            sketchImages = SketchImage.getSketchImages(this, scaleFactor,
                    intent.getDoubleExtra("sketchWidth", 1024), intent.getDoubleExtra("sketchHeight", 768));
        else
            sketchImages = SketchImage.getSketchImages(bookPath, scaleFactor);

        setContentView(R.layout.activity_paint);
        // Set right after setContentView: the drawer slides this view and both popovers are added
        // to it.
        mainRoot = findViewById(R.id.mainRoot);
        paintSurfaceView = (PaintSurfaceView) findViewById(R.id.paintSurfaceView);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // On the first opening the brush is 26 wide and black.
        paintSurfaceView.setBrushSize(prefs.getInt(BRUSH_SIZE, 26));
        int brushColor = prefs.getInt(BRUSH_COLOR, Color.BLACK);
        paintSurfaceView.setBrushColor(brushColor);

        // A colour not in the list (from the palette) gives -1, NOT_SELECTED: no row is ringed.
        colorSelectorAdapter = new ColorSelectorAdapter(this, COLORS);
        // Example: Color.BLACK formats as "#FF000000", index 0, so the black row is ringed.
        colorSelectorAdapter.setSelection(COLORS.indexOf(String.format("#%08X", brushColor)));
        ListView colorList = (ListView) findViewById(R.id.colorList);
        colorList.setAdapter(colorSelectorAdapter);
        colorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // drawing the selected row sets the brush colour
                colorSelectorAdapter.setSelection(position);
            }
        });

        findViewById(R.id.brushButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBrushPopover();
            }
        });
        findViewById(R.id.coloursButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPalettePopover();
            }
        });

        // Created after setContentView, because the Drawer finds its views by id in this layout.
        drawer = new Drawer(this, bookPath);
        drawer.getDrawerLayout().addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Pushes the painting aside with the drawer: a 300 px drawer half open (offset
                // 0.5) moves it 150 px right.
                mainRoot.setTranslationX(drawerView.getWidth() * slideOffset);
            }
        });
        drawer.getThumbNailListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setCurrentItem(position);
            }
        });

        // A stored index beyond this book's templates is ignored, leaving the surface without a
        // template and sketchPos at 0.
        int savedPos = prefs.getInt(SKETCH_POS, 0);
        if (savedPos < sketchImages.size())
            setCurrentItem(savedPos);
    }

    /**
     * Puts the sketch template at the given position on the surface as a new picture.
     */
    public void setCurrentItem(int position) {
        // position must be a valid index of sketchImages, or get throws.
        sketchPos = position;
        paintSurfaceView.setSketch(sketchImages.get(position).getBitmap());
        // The list's adapter is the PageThumbsAdapter the Drawer set; marking the row and
        // notifying redraws the highlight.
        PageThumbsAdapter thumbsAdapter = (PageThumbsAdapter) drawer.getThumbNailListView().getAdapter();
        thumbsAdapter.setSelectedItem(position);
        thumbsAdapter.notifyDataSetChanged();
    }

    private void showBrushPopover() {
        final BrushPopover brushPopover = new BrushPopover(this, R.layout.popover_brush);
        brushPopover.init(paintSurfaceView.getBrushColor(), paintSurfaceView.getBrushSize(),
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // progress 0-100 gives a width of 0-260, as BrushPopover.init maps it
                        int brushSize = progress * 260 / 100;
                        // Integer division truncates: progress 33 gives 8580 / 100 = 85. The
                        // popover's preview and the surface get the same width.
                        brushPopover.setBrushSize(brushSize);
                        paintSurfaceView.setBrushSize(brushSize);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
        brushPopover.showPopover((ViewGroup) mainRoot);
    }

    private void showColorPalettePopover() {
        final ColorPalettePopover palettePopover = new ColorPalettePopover(this, R.layout.popover_color_palette);
        palettePopover.init(paintSurfaceView.getBrushColor(), new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only touches on the palette's colour area change the brush; the listener returns
                // true for every touch.
                if (palettePopover.isColorTouched(event.getX(), event.getY())) {
                    int color = palettePopover.getColorPixel(event.getX(), event.getY());
                    palettePopover.setBrushColor(color);
                    paintSurfaceView.setBrushColor(color);
                    // The picked colour need not be in COLORS, so the list's ring is cleared.
                    colorSelectorAdapter.setSelection(ColorSelectorAdapter.NOT_SELECTED);
                }
                return true;
            }
        });
        palettePopover.showPopover((ViewGroup) mainRoot);
    }

    /**
     * Sends the painting as it stands, template and strokes, as a PNG through a chooser; the
     * receiving app may read it through the file provider.
     */
    public void share() {
        // Same size as the surface; drawing the view into this canvas captures template and
        // strokes as shown.
        Bitmap painting = Bitmap.createBitmap(paintSurfaceView.getWidth(), paintSurfaceView.getHeight(),
                Bitmap.Config.ARGB_8888);
        paintSurfaceView.draw(new Canvas(painting));
        // Always the same cache file, overwritten by each share.
        File file = new File(getCacheDir(), "painting.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            painting.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // On a write failure it logs and returns without opening the chooser.
            Log.e("PaintActivity", e.getMessage());
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/png");
        // The authority is the package name plus ".fileprovider" and must match a FileProvider
        // whose paths cover the cache directory; the read grant lets the chosen app open the URI.
        send.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(send, "Share"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // commit writes synchronously; onCreate reads the same keys back.
        prefs.edit().putInt(BRUSH_SIZE, paintSurfaceView.getBrushSize())
                .putInt(BRUSH_COLOR, paintSurfaceView.getBrushColor())
                .putInt(SKETCH_POS, sketchPos).commit();
    }

    @Override
    public Drawer getDrawer() {
        return drawer;
    }

    /**
     * The menu's PAINT button closes the drawer with LAUNCH_PAINT_MODE: back to the reader.
     */
    @Override
    public void drawerDidClose(String command) {
        // Any other command, such as the empty one sent on each drawer close, keeps paint mode
        // open.
        if ("LAUNCH_PAINT_MODE".equals(command))
            finish();
    }
}
