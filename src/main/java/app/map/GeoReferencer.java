package app.map;

import android.graphics.Point;

import app.dive.settings.AppSettings;
import app.alvezo.CoordHasher;
import app.alvezo.CoordinateParts;
import app.alvezo.DoublePoint;
import app.alvezo.GeoPoint;

import java.util.Vector;

/**
 * Converts between map pixel coordinates and geographic coordinates using calibration points.
 */
public abstract class GeoReferencer {

	public int deltaGeoX; //Difference in geographic X between two calibration points
	public int deltaGeoY; //Difference in geographic Y between two calibration points
	public int deltaPixelX; //Difference in pixel X between two calibration points
	public int deltaPixelY; //Difference in pixel Y between two calibration points
	/**
	 * Grid units per pixel. geoToScreen divides by it and screenToGeo multiplies by it, so zero
	 * makes geoToScreen return early.
	 */
	public double pixelScale = 1;

	/**
	 * Shared result of applyInverse; each call overwrites it.
	 */
	public DoublePoint tempPoint = new DoublePoint();
	/**
	 * Scratch point reused by every geoToScreen call, so concurrent calls overwrite each other's
	 * values.
	 */
	public GeoPoint pixelPoint = new GeoPoint();
	public CoordinateParts projector = new CoordinateParts();

	public double forwardOffsetX;  // Offset in the matrix for converting geographic to pixel coordinates.
	public double forwardOffsetY;  // Offset in the matrix for converting geographic to pixel coordinates.
	public double inverseOffsetX;  // Offset in the matrix for converting pixel to geographic coordinates.
	public double inverseOffsetY;  // Offset in the matrix for converting pixel to geographic coordinates.
	public double forwardM11;      // Element 1, 1 in the matrix for converting geographic to pixel coordinates.
	public double forwardM12;      // Element 1, 2 in the matrix for converting geographic to pixel coordinates.
	public double forwardM21;      // Element 2, 1 in the matrix for converting geographic to pixel coordinates.
	public double forwardM22;      // Element 2, 2 in the matrix for converting geographic to pixel coordinates.
	public double inverseM11;      // Element 1, 1 in the matrix for converting pixel to geographic coordinates.
	public double inverseM12;      // Element 1, 2 in the matrix for converting pixel to geographic coordinates.
	public double inverseM21;      // Element 2, 1 in the matrix for converting pixel to geographic coordinates.
	public double inverseM22;      // Element 2, 2 in the matrix for converting pixel to geographic coordinates.
	/**
	 * scaleCos and scaleSin rotate offsets in screenToGeo; rotationCos and rotationSin do the same
	 * in geoToScreen.
	 */
	public double scaleCos;
	public double scaleSin;
	public double scaleX;
	public double scaleY;
	public double rotationCos;
	public double rotationSin;

	/**
	 * The transforms read only indexes 0 to 2, and the methods here reorder the vector in place.
	 */
	public Vector<DiveCoordinate> controlPoints = null;
	/**
	 * computeFromControlPoints writes into entries 0 and 1 and never adds any, so at least two
	 * must exist before it is called.
	 */
	public Vector<DiveCoordinate> referencePoints;

	public double errorTerm = 0;

	public GeoReferencer() {
		controlPoints = new Vector<>();
		referencePoints = new Vector<>();
	}

	/** Cosine of an angle given in radians scaled by 100,000,000.
	 * @param angle - The angle in radians scaled by 100,000,000.
	 * @return The cosine multiplied by 279.
	 */
	public static final int scaledCosine(float angle)
	{
		// Example: angle 0 gives 279, and angle 157079633 (about half pi) gives 0. The int cast
		// truncates toward zero.
		return (int)(Math.cos(angle / 100000000.0) * 279.0);
	}

	/**  Compares the squared distances from a pixel position to two neighbouring control points.
	 * @param x pixel x value
	 * @param y pixel y value
	 * @param index index of the first of the two control points
	 * @return true if the control point at index + 1 is closer to the pixel position than the one at index
	 */
	public boolean isCloserThanNext(int x, int y, int index) {

		/** Squared distance to the first point */
		int testDistance = (x-this.controlPoints.get(index).pixelX) * (x-this.controlPoints.get(index).pixelX) +
				(y-this.controlPoints.get(index).pixelY)*(y-this.controlPoints.get(index).pixelY);

		/** Squared distance to the second point */
		int secondDistance = (x-this.controlPoints.get(index + 1).pixelX) * (x-this.controlPoints.get(index + 1).pixelX) +
					(y-this.controlPoints.get(index + 1).pixelY)*(y-this.controlPoints.get(index + 1).pixelY);

		// The products are int, so a difference above 46,340 on one axis overflows. index + 1 must
		// be a valid index. Equal distances return false, so sortAndPrune leaves tied points in
		// place.
		return  testDistance > secondDistance;
	}

	/**
	 * Computes the transform from the control points. */
	public boolean fitAtOrigin()
	{
		// computeFromControlPoints does not read width or height, so the zeros change nothing.
		return computeFromControlPoints(0, 0);
	}

	public double scaleAtOrigin() {
		// pixelScaleAt ignores its arguments here, so this is the scale found by
		// computeFromControlPoints.
		return pixelScaleAt(0, 0);
	}

	/** If there are at least three control points, this method reorders the first three
	 * depending on how their pixel and geographic offsets compare.
	 * @return True if there are at least three control points, false otherwise
	 */
	public boolean orderControlPoints()
	{
		Point cPixel[] = new Point[2], cGeo[] = new Point[2];
		for (int i = 0; i < cPixel.length; i++) {
			cPixel[i] = new Point();
			cGeo[i] = new Point();
		}

		// With fewer than three points nothing is reordered, and computeFromControlPoints stops.
		if (controlPoints.size() < 3) {
			return false;
		}

		//Compare the first two control points
		cPixel[0].x = controlPoints.get(0).pixelX;
		cPixel[0].y = controlPoints.get(0).pixelY;
		cGeo[0].x = controlPoints.get(0).geoX;
		cGeo[0].y = controlPoints.get(0).geoY;
		cPixel[1].x = controlPoints.get(1).pixelX;
		cPixel[1].y = controlPoints.get(1).pixelY;
		cGeo[1].x = controlPoints.get(1).geoX;
		cGeo[1].y = controlPoints.get(1).geoY;

		// The aim is a first pair whose pixel and geographic offsets share sign on both axes. If
		// points 0 and 1 already qualify, the order stays.
		if (!isOppositeCorner(cPixel[0], cGeo[0], cPixel[1], cGeo[1])) {
			/** Compare the third control point with the second one */
			cPixel[0].x = controlPoints.get(2).pixelX;
			cPixel[0].y = controlPoints.get(2).pixelY;
			cGeo[0].x = controlPoints.get(2).geoX;
			cGeo[0].y = controlPoints.get(2).geoY;
			// cPixel[1] and cGeo[1] still hold point 1, so this tests points 2 and 1.
			if (isOppositeCorner(cPixel[0], cGeo[0], cPixel[1], cGeo[1])) {
				try {
					// The two moves turn A, B, C into C, B, A, which puts the matching pair at the
					// front.
					DiveCoordinate r = controlPoints.remove(0);
					controlPoints.add( 2, r);
					r = controlPoints.remove(0);
					controlPoints.add( 1, r);
				} catch (IndexOutOfBoundsException ia) {
				}
			} else {//Compare the first control point with the third one and move the third to the front
				cPixel[0].x = controlPoints.get(0).pixelX;
				cPixel[0].y = controlPoints.get(0).pixelY;
				cGeo[0].x = controlPoints.get(0).geoX;
				cGeo[0].y = controlPoints.get(0).geoY;
				cPixel[1].x = controlPoints.get(2).pixelX;
				cPixel[1].y = controlPoints.get(2).pixelY;
				cGeo[1].x = controlPoints.get(2).geoX;
				cGeo[1].y = controlPoints.get(2).geoY;
				if (isOppositeCorner(cPixel[0], cGeo[0], cPixel[1], cGeo[1])) {
					try {
						// A, B, C becomes C, A, B.
						DiveCoordinate r = controlPoints.remove(2);
						controlPoints.add( 0, r);
					} catch (IndexOutOfBoundsException ia) {
					}
				}
			}
		}
		// Returns true even when no pair matched; the order is then unchanged.
		return true;
	}

	/** Parse a coordinate string of degrees, optionally followed by minutes and seconds and
	 * a hemisphere suffix.
	 * @param searchString - The string to be parsed as a latitude or longitude
	 * @return the value in radians multiplied by 1.0E8, negative for west or south
	 */
	 public static final int parseCoordinate(String searchString)
	 {
		 	double value = 0;
		 	// Any run of characters other than digits, dots and n, o, e, s, w in either case
		 	// separates parts. A leading minus sign, like a west or south suffix, makes the value
		 	// negative.
		 	String[] subParts = searchString.replaceFirst("^[^0-9.noeswNOESW]+", "").split("[^0-9.noeswNOESW]+");
		 	// Each multiplier is one degree, minute or second expressed in radians times 1E8.
		 	value += Double.parseDouble(subParts[0]) * 1.7453292519943295E06;
		 	// Minutes are read only when a third part follows them, and seconds only when a fourth
		 	// part does, because the last part is taken as the hemisphere. Example: "45 30 N"
		 	// gives 78539816.3 + 872664.6, cast to 79412480.
		 	if(subParts.length > 2) {
		 		value += Double.parseDouble(subParts[1]) * 29088.820866572158;
		 		if(subParts.length > 3) {
					value += Double.parseDouble(subParts[2]) * 484.8136811095359;
				}
		 	}
		 	// Only the end of the last part is tested, against the west label as given and in
		 	// lower case, and against s or S. 180 degrees is 314159265, which is within int range.
		 	return (int)((searchString.trim().startsWith("-") ||
		 			subParts[subParts.length - 1].endsWith(AppSettings.westLabel.toLowerCase()) ||
		 			subParts[subParts.length - 1].endsWith(AppSettings.westLabel) ||
		 			subParts[subParts.length - 1].endsWith("s") ||
		 			subParts[subParts.length - 1].endsWith("S")) ? -value : value);
	 }

	/** This reorders the control points, moving three points that lie in matching cells of a
	 * 3 x 3 grid over the picture to the front.
	 * @return True if three such points were found, and false if not
	 */
	public boolean reorderForTriangle(int width, int height)
	{
		// The cell index is column + row * 3, each from 0 to 2. Cell 4, the centre, is -1 and is
		// never chosen. A point is a partner when either table's value for its cell equals the
		// first point's cornerLists value.
		int[] cornerLists = {0, 2, 1, 1, -1, 0, 2, 0, 3};
		int[] otherCorners = {0, 3, 1, 3, -1, 2, 2, 1, 3};
		DiveCoordinate[] cPoints = new DiveCoordinate[3];
		int oldCount = -1, newCount = 0;

		try {
			cPoints[0] = cPoints[1] = cPoints[2] = null;
			for (int i = 0; i < this.controlPoints.size(); i++) {
				// pixelX must lie in 0..width-1 and pixelY in 0..height-1. Outside that range the
				// index leaves the tables, and the resulting ArrayIndexOutOfBoundsException is
				// caught below, giving false. A zero width or height throws ArithmeticException,
				// which is not caught. Example: (50, 250) in a 300 x 300 picture is column 0, row
				// 2, cell 6.
				int indexX = this.controlPoints.get(i).pixelX * 3 / width,
						indexY = this.controlPoints.get(i).pixelY * 3 / height;
				if (cornerLists[indexX + (indexY * 3)] != -1) {
					cPoints[newCount] = this.controlPoints.get(i);
					oldCount = cornerLists[indexX + (indexY * 3)];
					break;
				}
			}
			// oldCount keeps the first point's value, so both partners are matched against the
			// first point, not against each other. If the first loop found nothing, oldCount is -1
			// and no cell matches.
			for (int i = 0; newCount < 2 && i < this.controlPoints.size( ); i++) {
				int indexX = this.controlPoints.get(i).pixelX * 3 / width,
						indexY = this.controlPoints.get(i).pixelY * 3 / height;
				if (this.controlPoints.get(i) != cPoints[0] && this.controlPoints.get(i)
						!= cPoints[1] && cornerLists[indexX + (indexY * 3)] != -1 &&
						(cornerLists[indexX + (indexY * 3)] == oldCount ||
								otherCorners[indexX + (indexY * 3)] == oldCount)) {
					cPoints[++newCount] = this.controlPoints.get(i);
					// Search again from the first point
					i = -1;
				}
			}
			if (newCount == 2) {
				// Each point is removed and reinserted at i, so the three lead in the order found
				// and the others keep their relative order.
				for (int i = 0; i < 3; i++) {
					this.controlPoints.remove(cPoints[i]);
					this.controlPoints.add(i, cPoints[i]);
				}
				return true;
			}
		} catch (IndexOutOfBoundsException ia) {
		}
		return false;
	}

	/**
	 * Return the scaling
	 *
	 * @param x pixel x value
	 * @param y pixel y value
	 * @return The scale at the given pixel point
	 */
	public double pixelScaleAt(int x, int y) {
		return pixelScale;
	}

	/**
	 * Computes an axis-aligned transform from the first two control points, without rotation.
	 */
	public boolean computeSimpleTransform() {

		DoublePoint cGeoPts[] = new DoublePoint[2], cPixels[] = new DoublePoint[2];
		for (int i = 0; i < cGeoPts.length; i++) {
			cGeoPts[i] = new DoublePoint();
			cPixels[i] = new DoublePoint();
		}

		// Needs at least two control points. resetPoint rewrites the values in place, so the
		// matrices are built from its output rather than from geoX and geoY.
		cGeoPts[0].x = controlPoints.get(0).geoX;
		cGeoPts[0].y =controlPoints.get(0).geoY;
		resetPoint( cGeoPts[0]);
		cGeoPts[1].x =controlPoints.get(1).geoX;
		cGeoPts[1].y =controlPoints.get(1).geoY;
		resetPoint( cGeoPts[1]);

		cPixels[0].x = controlPoints.get(0).pixelX;
		cPixels[0].y = controlPoints.get(0).pixelY;
		cPixels[1].x = controlPoints.get(1).pixelX;
		cPixels[1].y = controlPoints.get(1).pixelY;

		/** Forward matrix: one scale and offset per axis */
		forwardM12 = 0;
		// Equal x or y on the two points gives a zero divisor. In double arithmetic this yields
		// infinity or NaN rather than an exception, and true is still returned.
		forwardM11 = (cPixels[1].x - cPixels[0].x) / (cGeoPts[1].x - cGeoPts[0].x);
		forwardOffsetX = cPixels[0].x - (cGeoPts[0].x * forwardM11);
		forwardM22 = (cPixels[1].y - cPixels[0].y) / (cGeoPts[1].y - cGeoPts[0].y);
		forwardM21 = 0;
		forwardOffsetY = cPixels[0].y - (cGeoPts[0].y * forwardM22);

		/** Inverse matrix, computed on geographic values scaled by 1E8 */
		cGeoPts[0].x *= 100000000;
		cGeoPts[0].y *= 100000000;
		cGeoPts[1].x *= 100000000;
		cGeoPts[1].y *= 100000000;

		inverseM12 = 0;
		inverseM11 = (cGeoPts[1].x - cGeoPts[0].x) / (cPixels[1].x - cPixels[0].x);
		inverseOffsetX = cGeoPts[0].x - (cPixels[0].x * inverseM11);
		inverseM22 = (cGeoPts[1].y - cGeoPts[0].y) / (cPixels[1].y - cPixels[0].y);
		inverseM21 = 0;
		inverseOffsetY = cGeoPts[0].y - (cPixels[0].y * inverseM22);

		return true;
	}

	/** Calculates the pixel coordinates of a geographic point.
	 *
	 * @param geoCoordinate - A Latitude and Longitude stored in a geoPoint
	 * @return The pixel coordinates corresponding for the geographic values passed.
	 */
	public Point geoToScreen(GeoPoint geoCoordinate) {
		return geoToScreen(geoCoordinate, false, null);
	}

	/** Calculates the pixel coordinates of a geographic point relative to the first reference point.
	 * @param gpsPoint    latitude and longitude stored as geographic coordinates
	 * @param usingHiRes pixel coordinates are multiplied by 100
	 * @param pntReturned     optional pixel point to set or null for a new point
	 *
	 * @return the point set to the pixel coordinates of gpsPoint
	 */
	public Point geoToScreen(GeoPoint gpsPoint, boolean usingHiRes, Point pntReturned) {
		// Hi-res results are in hundredths of a pixel, 100 times the plain value.
		final double DOUBLE_PIXEL = (usingHiRes ? 100 : 1);
		// A supplied point is reused. On the early return below it comes back unchanged, or as (0,
		// 0) when none was given.
		Point pntWorking = pntReturned == null ? new Point(0, 0) : pntReturned;

		pixelPoint.copyFrom(gpsPoint);

		/** Nothing to compute without a calibrated transform */
		if (this.deltaGeoX == 0 || this.deltaGeoY == 0 || this.pixelScale == 0) {
			return pntWorking;
		}

		/** Recompute the grid values if they are missing or belong to another zone than the reference point */
		if (pixelPoint.heading == 0 || (gpsPoint.longitude != 0 &&
				gpsPoint.latitude != 0 && gpsPoint.sequence != referencePoints.get(0).zone)) {

			// Projecting into the reference point's zone keeps the grid values comparable with
			// referencePoints.get(0). The projection is skipped only when grid x is already set
			// and either latitude or longitude is 0 or the zone already matches.
			projector.set(gpsPoint.latitude, gpsPoint.longitude,
					(byte)this.referencePoints.get(0).zone );

			pixelPoint.heading = projector.getEasting();

			pixelPoint.accuracy = projector.getNorthing();

			pixelPoint.sequence = (short) projector.getZone();

			pixelPoint.status = (short) projector.getBand();
		}

		/** For bands below 'N' remove the 10,000,000 offset so the value becomes negative */
		if (pixelPoint.accuracy >= 0 && pixelPoint.status < 'N' && pixelPoint.status > 0 ) {
			// The status > 0 test skips points whose band was never set. screenToGeo adds the
			// 10,000,000 back to negative values.
			pixelPoint.accuracy -= 10000000;
		}

		// Only the low 24 bits of the reference geoX serve as grid x, and screenToGeo masks the
		// same way. Example: 0x1000005 gives 5.
		double dGeoX = pixelPoint.heading - (this.referencePoints.get(0).geoX & 0xFFFFFF);

		double dGeoY = pixelPoint.accuracy - this.referencePoints.get(0).geoY;

		/** Rotate and scale the offsets into pixels */
		pntWorking.x = (int) ((dGeoX * this.rotationCos - dGeoY * this.rotationSin) * DOUBLE_PIXEL / pixelScale) + this.referencePoints.get(0).pixelX;
		// Example with no rotation (cos 1, sin 0) and pixelScale 4.77: dGeoX 1000 gives 209 pixels
		// right of the reference, since 209.6 is truncated toward zero. With hi-res it gives
		// 20964.
		pntWorking.y = (int) ((dGeoX * this.rotationSin + dGeoY  * this.rotationCos) * DOUBLE_PIXEL / pixelScale) + this.referencePoints.get(0).pixelY;

		return pntWorking;
	}

	/**
	 * Projects a geographic point in place; this implementation sets both coordinates to 100.
	 * @param thisPoint Point to project.
	 */
	public void resetPoint(DoublePoint thisPoint)
{
	// Callers load geoX and geoY into the point first and then use whatever this leaves; here both
	// always become 100.
	thisPoint.x = thisPoint.y = 100.0;
}

/** Calculates the pixel coordinates of a geographic point.
 * @param gpsPoint    latitude and longitude stored as geographic coordinates
 * @param pntReturned optional pixel coordinates object to set with returned point
 *
 * @return  the point set to the pixel coordinates of gpsPoint
 */
public Point geoToScreen(GeoPoint gpsPoint,  Point pntReturned) {
	return geoToScreen(gpsPoint, false, pntReturned);
}

/**
 * Resolve the geographic coordinates of a pixel position
 * @param pntScreen - The pixel coordinate pair for which the latitude and longitude is to be resolved
 * @return The geographic coordinates stored in a new GeoPoint
 */
public GeoPoint screenToGeo(Point pntScreen)
{
	return screenToGeo(pntScreen, false, null);
}

	public GeoPoint screenToGeo(Point pntScreen, boolean usingHiRes, GeoPoint gpsReturned)
{

	double DOUBLE_PIXEL = (usingHiRes ? 100: 1);
	double dGeoX;
	double dGeoY;
	// This is a fresh local, unlike the shared projector used by geoToScreen.
	CoordinateParts coordinates = new CoordinateParts();

	/** Make a geoCoordinate object if a place wasn't supplied to put one. */
	GeoPoint gpsReturn = (gpsReturned == null ? new GeoPoint() : gpsReturned);

	/** Default return values in case nothing can be computed */
	gpsReturn.longitude = gpsReturn.latitude = 0;
	// sequence and status are not reset, so on the early return a supplied point keeps its old
	// values there.
	gpsReturn.heading = gpsReturn.accuracy = 0;

	/** The pixel deltas of the reference points must be set to resolve the coordinates. */
	if (deltaPixelX == 0 || deltaPixelY == 0)
	{
		// This checks the pixel deltas, whereas geoToScreen checks the geographic deltas and
		// pixelScale.
		return gpsReturn;
	}

	/** Compute the scaled offsets from the reference pixel */
	dGeoX = (pntScreen.x - this.referencePoints.get(0).pixelX) * pixelScale / DOUBLE_PIXEL;

	// Example: 100 pixels right of the reference with pixelScale 4.77 gives dGeoX 477. A hi-res
	// input of 10000 gives the same.
	dGeoY = (pntScreen.y - referencePoints.get(0).pixelY) * pixelScale / DOUBLE_PIXEL;

	/** Rotate the offsets and add the reference geographic point */
	gpsReturn.heading = (int) (dGeoX * this.scaleCos - dGeoY * this.scaleSin) + (this.referencePoints.get(0).geoX & 0xFFFFFF);

	gpsReturn.accuracy = (int)(dGeoX * this.scaleSin + dGeoY * this.scaleCos) + this.referencePoints.get(0).geoY;

	gpsReturn.sequence = (short)this.referencePoints.get(0).zone;

	// Negative grid y is the form geoToScreen produces for bands below 'N'. 'M' marks that case
	// here, and the band fromGrid reports then replaces it.
	if (gpsReturn.accuracy < 0) {
		gpsReturn.accuracy += 10000000;
		gpsReturn.status = 'M';
	} else {
		gpsReturn.status = 'N';
	}

	/** Convert the grid values to latitude and longitude */
	coordinates.fromGrid(gpsReturn.heading, (byte)gpsReturn.sequence, gpsReturn.accuracy, (char)gpsReturn.status);
	gpsReturn.status = (short) coordinates.getBand();
	gpsReturn.longitude = coordinates.getLongitude();
	gpsReturn.latitude = coordinates.getLatitude();

	return gpsReturn;
}
	/** Applies the inverse matrix to a pixel point. The result is stored in tempPoint.
	 * @param gpsPoint    pixel coordinates to convert
	 * @return tempPoint holding the geographic coordinates
	 */
	public DoublePoint applyInverse(DoublePoint gpsPoint)
	{
		// Returns the shared tempPoint, so each call overwrites the previous result. Copy it
		// before calling again.
		DoublePoint result = this.tempPoint;
		double pointY = gpsPoint.y;
		result.x = (gpsPoint.x * inverseM11) + (pointY * inverseM12) + inverseOffsetX;
		result.y = (gpsPoint.x * inverseM21) + (pointY * inverseM22) + inverseOffsetY;
		/** Undo the 1E8 scaling applied when the inverse matrix was computed */
		result.x /= 100000000.0;
		result.y /= 100000000.0;
		return result;
	}

	/**
	 * Orders the control points, copies the first two into the reference points and computes the
	 * affine transform and the pixel scale.
	 * @param width The width of the picture.
	 * @param height The height of the picture.
	 * @return True if the transform was computed and the two reference points differ on every axis.
	 */
	public boolean computeFromControlPoints(int width, int height) {
		boolean resolved = false;

		// Ordering comes first so that the pair copied into the reference points is the one
		// orderControlPoints moved to the front. Needs three control points.
		if (!orderControlPoints( ))
		{
			return false;
		}

		/**Take the first two points and make them the reference pair from calibration information         */
		referencePoints.get(0).pixelX = controlPoints.get(0).pixelX;
		referencePoints.get(0).pixelY = controlPoints.get(0).pixelY;
		referencePoints.get(0).geoX = controlPoints.get(0).geoX;
		referencePoints.get(0).geoY = controlPoints.get(0).geoY;
		referencePoints.get(1).pixelX = controlPoints.get(1).pixelX;
		referencePoints.get(1).pixelY = controlPoints.get(1).pixelY;
		referencePoints.get(1).geoX = controlPoints.get(1).geoX;
		referencePoints.get(1).geoY = controlPoints.get(1).geoY;


		resolved = computeAffineFromThree( );
		if (!resolved) {
			// On failure the deltas and pixelScale keep their earlier values.
			return false;
		}

		/** Retain the differences between the reference points */
		deltaPixelX = referencePoints.get(0).pixelX - referencePoints.get(1).pixelX;
		deltaPixelY = referencePoints.get(0).pixelY -
				referencePoints.get(1).pixelY;

		deltaGeoX = referencePoints.get(0).geoX - referencePoints.get(1).geoX;
		deltaGeoY = referencePoints.get(0).geoY - referencePoints.get(1).geoY;

		// A zero on any axis makes the result false, but pixelScale below is still computed.
		resolved = this.deltaPixelX != 0 && this.deltaPixelY != 0 && this.deltaGeoX != 0 && this.deltaGeoY != 0;

		/** Compute the pixel scale from the vertical deltas */
		pixelScale = deltaGeoY;
		// Example: deltaGeoY 100000 and deltaPixelY -2000 give 100000 * 0.06378137 / -2000 =
		// -3.189, stored as 3.189. When deltaPixelY is 0 the product is kept undivided.
		pixelScale *= 0.06378137;
		/** Always divide by a non-zero number      */
		if (deltaPixelY != 0) {
			pixelScale /= deltaPixelY;
		}

		pixelScale = Math.abs(pixelScale);

		errorTerm = 0;

		return resolved;
	}

	/**
	 * Bubble-sorts the control points, removing duplicates of neighbouring points and, from
	 * startIndex on, moving points closer to x, y towards the front.
	 *
	 * @param startIndex - The first index at which points are sorted by distance
	 * @param x - The x value to compare against
	 * @param y - The y value to compare against
	 */
	public void sortAndPrune(int startIndex, int x, int y) {
		int numberOfPoints = controlPoints.size();
		// This is a bubble sort: after pass outer, the last outer points are fixed. numberOfPoints
		// shrinks with each removal so the bounds follow the vector.
		for (int outer = 0; outer < numberOfPoints - 1 && numberOfPoints != 0; outer++) {
			for (int inner = 0; inner <  numberOfPoints - 1 - outer; inner++) {
				/* Drop the next point if it duplicates this one */
				if (isSamePoint(this.controlPoints.get(inner), this.controlPoints.get(inner + 1))) {
					// inner is not stepped back. The pair made by inner and its new neighbour is
					// next compared on the following pass.
					this.controlPoints.remove(inner + 1);
					numberOfPoints--;
				} else {
					/* Swap the points when the next point controlPoints.get(inner + 1)
					 * is closer to the x, y coordinates testing against.
					 */
					if (inner >= startIndex && isCloserThanNext( x, y, inner)) {
						// Points before startIndex are never swapped. From startIndex on, the
						// point farther from x, y moves back, so the nearest come first and ties
						// keep their order.
						DiveCoordinate r = this.controlPoints.remove(inner);
						this.controlPoints.add(inner + 1, r);
					}
				}
			}
		}

	}

	/**
	 * Compare the calibration points to determine if they represent the same point.
	 * @param thisPair
	 * @param thatPair
	 * @return true if the calibration points contain the same coordinates.
	 */
	 public boolean isSamePoint(DiveCoordinate thisPair, DiveCoordinate thatPair)
	{
		// All four coordinates must match; zone is not compared.
		return thisPair.pixelX == thatPair.pixelX && thisPair.pixelY == thatPair.pixelY &&
				thisPair.geoX == thatPair.geoX && thisPair.geoY == thatPair.geoY;
	}

	/**
	 * Computes the forward (geographic to pixel) and inverse (pixel to geographic) affine matrices
	 * from the first three control points.
	 * @return True if no two of the three points share a pixel or geographic coordinate.
	 */
	public boolean computeAffineFromThree( )
	{
		DoublePoint cGeoPts[] = new DoublePoint[3], cPixels[] = new DoublePoint[3];
		for (int i = 0; i < cGeoPts.length; i++) {
			cGeoPts[i] = new DoublePoint();
			cPixels[i] = new DoublePoint();
		}

		// Needs at least three control points. As in computeSimpleTransform, resetPoint replaces
		// the values before use.
		cGeoPts[0].x = controlPoints.get(0).geoX;
		cGeoPts[0].y =controlPoints.get(0).geoY;
		resetPoint( cGeoPts[0]);
		cGeoPts[1].x =controlPoints.get(1).geoX;
		cGeoPts[1].y =controlPoints.get(1).geoY;
		resetPoint( cGeoPts[1]);
		cGeoPts[2].x =controlPoints.get(2).geoX;
		cGeoPts[2].y =controlPoints.get(2).geoY;
		resetPoint( cGeoPts[2]);

		cPixels[0].x = controlPoints.get(0).pixelX;
		cPixels[0].y = controlPoints.get(0).pixelY;
		cPixels[1].x = controlPoints.get(1).pixelX;
		cPixels[1].y = controlPoints.get(1).pixelY;
		cPixels[2].x =controlPoints.get(2).pixelX;
		cPixels[2].y =controlPoints.get(2).pixelY;

		/** No two points may share a coordinate value. */
		boolean resolved = true;
		// Visits the pairs (0,1), (0,2) and (1,2); inner = outer++ advances both indexes.
		for (int inner = 0, outer = inner + 1; inner < 2; inner = outer++)
		{
			for (int j = outer; j < 3; j++)
			{
				// The formulas below divide by differences of these coordinates between the
				// points.
				if (cGeoPts[inner].x == cGeoPts[j].x) {
					resolved = false;
				}
				if (cGeoPts[inner].y == cGeoPts[j].y)
				{
					resolved = false;
				}
				if (cPixels[inner].x == cPixels[j].x)
				{
					resolved = false;
				}
				if (cPixels[inner].y == cPixels[j].y)
				{
					resolved = false;
				}
			}
		}
		if (!resolved) {
			// On failure the previous matrices are left untouched.
			return resolved;
		}

		/** Forward matrix from the three point pairs */
		forwardM12 = ((cPixels[2].x - cPixels[1].x) / ((cGeoPts[2].y - cGeoPts[1].y) - ((((cGeoPts[2].x - cGeoPts[1].x) * (cGeoPts[1].y - cGeoPts[0].y)) / (cGeoPts[1].x - cGeoPts[0].x))))) -
				((cPixels[1].x - cPixels[0].x) / (((((cGeoPts[1].x - cGeoPts[0].x) * (cGeoPts[2].y - cGeoPts[1].y)) / (cGeoPts[2].x - cGeoPts[1].x))) - (cGeoPts[1].y - cGeoPts[0].y)));

		// forwardM12 was solved from the edges 0-1 and 1-2. forwardM11 and the offset then follow
		// from points 0 and 1.
		forwardM11 = ((cPixels[1].x - cPixels[0].x) - (forwardM12 * (cGeoPts[1].y - cGeoPts[0].y) )) /
				(cGeoPts[1].x - cGeoPts[0].x);

		forwardOffsetX = cPixels[0].x - (cGeoPts[0].x * forwardM11) - (cGeoPts[0].y * forwardM12);

		forwardM22 = ((cPixels[2].y - cPixels[1].y) / ((cGeoPts[2].y - cGeoPts[1].y) - (((cGeoPts[2].x - cGeoPts[1].x) * (cGeoPts[1].y - cGeoPts[0].y)) / (cGeoPts[1].x - cGeoPts[0].x)))) -
				((cPixels[1].y - cPixels[0].y) / ((((cGeoPts[1].x - cGeoPts[0].x) * (cGeoPts[2].y - cGeoPts[1].y) ) / (cGeoPts[2].x - cGeoPts[1].x)) - (cGeoPts[1].y - cGeoPts[0].y)));

		forwardM21 = ((cPixels[1].y - cPixels[0].y) - (forwardM22 * (cGeoPts[1].y - cGeoPts[0].y))) /
				(cGeoPts[1].x - cGeoPts[0].x);

		forwardOffsetY = cPixels[0].y - (cGeoPts[0].x * forwardM21) - (cGeoPts[0].y * forwardM22);

		/** The inverse matrix is computed on geographic values scaled by 1E8 */
		cGeoPts[0].x *= 100000000;
		// The forward matrix above stays in unscaled units. Only the inverse sees the 1E8 factor,
		// which applyInverse removes.
		cGeoPts[0].y *= 100000000;
		cGeoPts[1].x *= 100000000;
		cGeoPts[1].y *= 100000000;
		cGeoPts[2].x *= 100000000;
		cGeoPts[2].y *= 100000000;

		/** Inverse matrix from the three point pairs */
		inverseM12 = ((cGeoPts[2].x - cGeoPts[1].x) / ((cPixels[2].y - cPixels[1].y) - ((((cPixels[2].x - cPixels[1].x) * (cPixels[1].y - cPixels[0].y)) / (cPixels[1].x - cPixels[0].x))))) -
				((cGeoPts[1].x - cGeoPts[0].x) / (((((cPixels[1].x - cPixels[0].x) * (cPixels[2].y - cPixels[1].y)) / (cPixels[2].x - cPixels[1].x))) - (cPixels[1].y - cPixels[0].y)));

		inverseM11 = ((cGeoPts[1].x - cGeoPts[0].x) - (inverseM12 * (cPixels[1].y - cPixels[0].y) )) /
				(cPixels[1].x - cPixels[0].x);

		inverseOffsetX = cGeoPts[0].x - (cPixels[0].x * inverseM11) - (cPixels[0].y * inverseM12);

		inverseM22 = ((cGeoPts[2].y - cGeoPts[1].y) / ((cPixels[2].y - cPixels[1].y) - (((cPixels[2].x - cPixels[1].x) * (cPixels[1].y - cPixels[0].y)) / (cPixels[1].x - cPixels[0].x)))) -
				((cGeoPts[1].y - cGeoPts[0].y) / ((((cPixels[1].x - cPixels[0].x) * (cPixels[2].y - cPixels[1].y) ) / (cPixels[2].x - cPixels[1].x)) - (cPixels[1].y - cPixels[0].y)));

		inverseM21 = ((cGeoPts[1].y - cGeoPts[0].y) - (inverseM22 * (cPixels[1].y - cPixels[0].y))) /
				(cPixels[1].x - cPixels[0].x);

		inverseOffsetY = cGeoPts[0].y - (cPixels[0].x * inverseM21) - (cPixels[0].y * inverseM22);

		return resolved;
	}

	/**
	 * Applies the forward matrix to the point in place, converting geographic coordinates to pixels.
	 * @return The converted point
	 */
	 public DoublePoint applyForward(DoublePoint gpsPoint)
	{
		/**Store in a temporary and apply forward matrices to the coordinates passed.         */
		double XPrime = (gpsPoint.x * forwardM11) + (gpsPoint.y * forwardM12) + forwardOffsetX;
		double YPrime = (gpsPoint.x * forwardM21) + (gpsPoint.y * forwardM22) + forwardOffsetY;

		// The values are written only after both are computed, because YPrime needs the original
		// x. The caller's point is changed in place.
		gpsPoint.x = XPrime;
		gpsPoint.y = YPrime;

		return gpsPoint;
	}

	/** Compares the offsets between two control points in pixel and geographic coordinates.
	 * @param cPixelA - first pixel coordinate
	 * @param cGeoA - first geo coordinate
	 * @param cPixelB - second pixel coordinate
	 * @param cGeoB - second geo coordinate
	 * @return true if the pixel and geographic offsets have the same sign on both axes
	 */
	 public boolean isOppositeCorner(Point cPixelA,  Point cGeoA, Point cPixelB,  Point cGeoB)
	{
		// Casting the first difference to double makes the product double, so large offsets cannot
		// overflow int. Any zero offset gives false. Example: pixel offsets (10, 5) with geo
		// offsets (3, 2) give true, while geo (3, -2) gives false.
		return (double) (cPixelA.x - cPixelB.x) * (cGeoA.x - cGeoB.x) > 0.0
				&& (double) (cPixelA.y - cPixelB.y) * (cGeoA.y - cGeoB.y) > 0.0;

	}

	/** Wraps the angle by a full turn when the first control point lies near the other side
	 * of 180 degrees.
	 * @param angle Angle to be wrapped
	 * @return the wrapped angle */
	public double normalizeAngle(double angle)
	{
		if (controlPoints.get(0).geoX > CoordHasher.combine(165, 0, 0)
				&& angle < CoordHasher.combine(0, 0, 0))
		{
			angle += CoordHasher.combine(360, 0, 0);
		}
		else if ( controlPoints.get(0).geoX < CoordHasher.combine(-165, 0, 0)
				&& angle > CoordHasher.combine(0, 0, 0))
		{
			angle -= CoordHasher.combine(360, 0, 0);
		}
		return angle;
	}
}
