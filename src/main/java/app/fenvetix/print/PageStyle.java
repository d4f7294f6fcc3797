/*
 * Holds page-section sizes in points, plus one shared instance that getInstance creates as a
 * PdfLogbookPrinter and initializes on the first call. In this class the size and mode getters
 * return -1 or false, and layoutCell and initialize do nothing.
 */
package app.fenvetix.print;

import android.graphics.Bitmap;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;

import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Vector;

public class PageStyle extends DivePrinter {

	static {
		mmToPoints(5);
		mmToPoints(297);
		mmToPoints(97);
	}

	// in points
	public static final float SECTION_WIDTH = mmToPoints(172);
	public static final float SECTION_HEIGHT = mmToPoints(194);
	public static final float SMALL_GAP = mmToPoints(11);
	public static final float LINE_WIDTH = mmToPoints(2);

	public static PageStyle instance;
	/**
	 * Five slots, null until filled.
	 */
	public Bitmap[] icons = new Bitmap[5];

	public void layoutCell(int idx, int line, int totalDives, boolean summary, boolean continous, boolean collapsed){

	}

	@Override
	public void reset() {
		super.reset();
	}

    public int getPageWidth2() {
		return -1;
	}

    public int getPageHeight2() {
		return -1;
	}

    public boolean isLandscape() {
		return false;
	}

    public boolean isColorMode() {
		return false;
	}

    public int getDiveCount() {
		return -1;
	}

    public boolean isSelected() {
		return false;
	}

    public int getColumnsPerPage() {
		return -1;
	}

    public void initialize() {

	}

	/**
	 * Later calls return the same object; instance is public, so any code that sets it changes
	 * what this returns.
	 */
	public static PageStyle getInstance() {
		if (instance == null) {
			instance = new PdfLogbookPrinter();
			instance.initialize();
		}
		return instance;
	}

	public PageStyle() {
		super();
		Paint outlinePaint = new Paint ();
	    PathEffect pe = new DashPathEffect ( new float[] {5, 5}, 0 );
	    
	    Vector<Bitmap> images = new Vector<Bitmap>(); 
		QRCodeWriter writer = new QRCodeWriter();
	}
}
