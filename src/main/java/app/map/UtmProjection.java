package app.map;

import app.alvezo.CoordinateParts;

public class UtmProjection extends GeoReferencer{
	
	public static String getProviderName(){
		return "UTM";
	}

	@Override
	public boolean computeFromControlPoints(int width, int height) {
		CoordinateParts p1 = new CoordinateParts(controlPoints.get(0).coordY, controlPoints.get(0).coordX);
		CoordinateParts p2 = new CoordinateParts(controlPoints.get(1).coordY, controlPoints.get(1).coordX);
		// The zones may differ by at most one. Otherwise false is returned and the reference
		// points keep their old values.
		boolean result = (Math.abs(p1.zone() - p2.zone()) < 2);
		if(result){
			referencePoints.get(0).screenX = controlPoints.get(0).screenX;
			referencePoints.get(0).screenY = controlPoints.get(0).screenY;
			referencePoints.get(0).coordX = p1.easting();
			referencePoints.get(0).zone = (char)p1.zone();
			referencePoints.get(0).coordY = p1.northing();
			referencePoints.get(0).band = p1.band();
			// southern hemisphere bands use a false northing
			if(p1.band() <= 'M'){
				referencePoints.get(0).coordY = referencePoints.get(0).coordY - 10000000;
			}
			// p1's zone is passed so that both eastings share one grid across a zone boundary.
			p2.setLatLon(controlPoints.get(1).coordY, controlPoints.get(1).coordX, p1.zone());
			referencePoints.get(1).screenX = controlPoints.get(1).screenX;
			referencePoints.get(1).screenY = controlPoints.get(1).screenY;
			referencePoints.get(1).coordX = p2.easting();
			referencePoints.get(1).zone = (char)p2.zone();
			referencePoints.get(1).coordY = p2.northing();
			referencePoints.get(1).band = p2.band();
			// Same shift as above, so both northings lie on one axis that goes negative south of
			// the equator.
			if(p2.band() <= 'M'){
				referencePoints.get(1).coordY = referencePoints.get(1).coordY - 10000000;
			}
			result = computeRotation();
		}
		return result;
	}
	
	/**
	 * Returns true only when all four deltas are nonzero. pixelScale and the rotation are set
	 * either way.
	 */
	public boolean computeRotation(){
		double theta;
		boolean result = false;
		deltaPixelX = referencePoints.get(0).screenX - referencePoints.get(1).screenX;
		deltaPixelY = referencePoints.get(0).screenY - referencePoints.get(1).screenY;
		deltaGeoX = referencePoints.get(0).coordX - referencePoints.get(1).coordX;
		deltaGeoY = referencePoints.get(0).coordY - referencePoints.get(1).coordY;
		if(deltaPixelX != 0 && deltaPixelY != 0 && deltaGeoX != 0 && deltaGeoY != 0){
			result = true;
		}
		pixelScale = 0;
		// The squares are computed in double because squaring an int delta of 46341 overflows.
		theta = (double)deltaPixelX * deltaPixelX + (double)deltaPixelY * deltaPixelY;
		if(theta != 0){
			pixelScale = (double)deltaGeoX * deltaGeoX + (double)deltaGeoY * deltaGeoY;
			pixelScale = pixelScale / theta;
		}
		// Geo units per pixel: pixel deltas (3,4) and geo deltas (30,40) give 10.
		pixelScale = Math.sqrt(pixelScale);
		int deltaX = deltaGeoX;
		int deltaY = deltaGeoY;
		errorTerm = 0;
		// The result is the angle between the geo and screen directions. atan of a ratio cannot
		// tell apart directions 180° apart. If either x delta is 0, the rotation stays 0.
		if(deltaPixelX != 0 && deltaX != 0){
			scaleX = deltaY;
			scaleX = scaleX / deltaX;
			scaleX = Math.atan(scaleX);
			scaleY = deltaPixelY;
			scaleY = scaleY / deltaPixelX;
			scaleY = Math.atan(scaleY);
			errorTerm = scaleX - scaleY;
		}
		rotationSin = Math.sin(-errorTerm);
		rotationCos = Math.cos(-errorTerm);
		// In this class, scaleSin and scaleCos hold the sine and cosine of the rotation.
		scaleSin = Math.sin(errorTerm);
		scaleCos = Math.cos(errorTerm);
		return result;
	}

}
