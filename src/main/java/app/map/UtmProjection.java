/*
 * Georeferences a map in UTM metres. computeFromControlPoints converts the two ordered control
 * points to easting and northing in one shared zone and stores them as the reference pair.
 * computeRotation then derives metres per pixel and the angle between the pixel and grid axes from
 * that pair. A pair more than one zone apart is rejected with false.
 */
package app.map;

import app.alvezo.CoordinateParts;

public class UtmProjection extends GeoReferencer{
	
	public static String getProviderName(){
		return "UTM";
	}

	@Override
	public boolean computeFromControlPoints(int width, int height) {
		// As in GeoReferencer: a pair apart on both axes (opposite corners) becomes the reference pair.
		orderControlPoints();
		CoordinateParts p1 = new CoordinateParts(controlPoints.get(0).geoY, controlPoints.get(0).geoX);
		CoordinateParts p2 = new CoordinateParts(controlPoints.get(1).geoY, controlPoints.get(1).geoX);
		// Zones must match or be adjacent, e.g. 32 and 33 pass, while 32 and 34 fail.
		boolean result = (Math.abs(p1.getZone() - p2.getZone()) < 2);
		if(result){
			referencePoints.get(0).pixelX = controlPoints.get(0).pixelX;
			referencePoints.get(0).pixelY = controlPoints.get(0).pixelY;
			referencePoints.get(0).geoX = p1.getEasting();
			referencePoints.get(0).zone = (char)p1.getZone();
			referencePoints.get(0).geoY = p1.getNorthing();
			referencePoints.get(0).band = p1.getBand();
			// southern hemisphere bands use a false northing
			if(p1.getBand() <= 'M'){
				referencePoints.get(0).geoY = referencePoints.get(0).geoY - 10000000;
			}
			// Recomputes the second point in the first point's zone so both eastings share one
			// grid, even across a zone border.
			p2.set(controlPoints.get(1).geoY, controlPoints.get(1).geoX, (byte)p1.getZone());
			referencePoints.get(1).pixelX = controlPoints.get(1).pixelX;
			referencePoints.get(1).pixelY = controlPoints.get(1).pixelY;
			referencePoints.get(1).geoX = p2.getEasting();
			referencePoints.get(1).zone = (char)p2.getZone();
			referencePoints.get(1).geoY = p2.getNorthing();
			referencePoints.get(1).band = p2.getBand();
			// With the southern offset, northings continue through the equator as negative values.
			if(p2.getBand() <= 'M'){
				referencePoints.get(1).geoY = referencePoints.get(1).geoY - 10000000;
			}
			result = computeRotation();
		}
		return result;
	}
	
	public boolean computeRotation(){
		double theta;
		boolean result = false;
		deltaPixelX = referencePoints.get(0).pixelX - referencePoints.get(1).pixelX;
		deltaPixelY = referencePoints.get(0).pixelY - referencePoints.get(1).pixelY;
		deltaGeoX = referencePoints.get(0).geoX - referencePoints.get(1).geoX;
		deltaGeoY = referencePoints.get(0).geoY - referencePoints.get(1).geoY;
		// A pair sharing a pixel row or column, or an easting or northing, gives false, though
		// every field is still computed.
		if(deltaPixelX != 0 && deltaPixelY != 0 && deltaGeoX != 0 && deltaGeoY != 0){
			result = true;
		}
		pixelScale = 0;
		// Casting before multiplying keeps the squares out of int overflow; e.g. geo deltas
		// 300,400 over pixel deltas 60,80 give √(250000/10000) = 5 metres per pixel.
		theta = (double)deltaPixelX * deltaPixelX + (double)deltaPixelY * deltaPixelY;
		if(theta != 0){
			pixelScale = (double)deltaGeoX * deltaGeoX + (double)deltaGeoY * deltaGeoY;
			pixelScale = pixelScale / theta;
		}
		pixelScale = Math.sqrt(pixelScale);
		int deltaX = deltaGeoX;
		int deltaY = deltaGeoY;
		errorTerm = 0;
		// errorTerm is the grid angle minus the pixel angle, e.g. geo deltas (100,100) give π/4
		// and pixel deltas (100,−100) give −π/4, so π/2; it stays 0 when either x delta is 0.
		if(deltaPixelX != 0 && deltaX != 0){
			scaleX = deltaY;
			scaleX = scaleX / deltaX;
			scaleX = Math.atan(scaleX);
			scaleY = deltaPixelY;
			scaleY = scaleY / deltaPixelX;
			scaleY = Math.atan(scaleY);
			errorTerm = scaleX - scaleY;
		}
		// rotationSin and rotationCos hold the turn by −errorTerm, and scaleSin and scaleCos the
		// turn by +errorTerm.
		rotationSin = Math.sin(-errorTerm);
		rotationCos = Math.cos(-errorTerm);
		scaleSin = Math.sin(errorTerm);
		scaleCos = Math.cos(errorTerm);
		return result;
	}

}
