/*
 * Applies an AWT ImageFilter to an image and blocks until the filtered result has loaded, so
 * callers get an image with a known size back. filter checks for a multi-resolution image and
 * sends it through mapVariants, which applies the filter to each variant and rebuilds the same
 * multi-resolution type; plain images go straight to filterSync. filterSync waits on a one-element
 * flag array, which onImageUpdate sets and notifies when loading finishes or aborts.
 */
package com.xk72.charles;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageObserver;
import java.util.function.Function;

import sun.awt.image.MultiResolutionCachedImage;
import java.awt.image.MultiResolutionImage;
import sun.awt.image.MultiResolutionToolkitImage;

public final class ImageFilters {

	private static Image filterSync(Image image, ImageFilter imagefilter) {
		FilteredImageSource imagesource = new FilteredImageSource(image.getSource(), imagefilter);
		Image result = Toolkit.getDefaultToolkit().createImage(imagesource);
		// A one-element array lets the observer lambda set the flag, and the same array is the
		// monitor for wait and notify.
		boolean[] done = new boolean[1];
		ImageObserver observer = (image1, infoflags, x, y, width, height) -> onImageUpdate(done, image1, infoflags, x, y, width, height);
		synchronized (done) {
			// Wait until the width is known or the observer reports completion
			while (!done[0] && result.getWidth(observer) == -1) {
				try {
					done.wait();
				} catch (InterruptedException interruptedexception) {
					// Interruption ends the wait early, so the returned image may still be
					// loading.
					break;
				}
			}
		}
		return result;
	}

	public static Image filter(Image image, ImageFilter imagefilter) {

		// Filter all variants
		if (image instanceof MultiResolutionImage) {
			return mapVariants(image, in -> applyFilter(imagefilter, in));
		}
		
		// Filter just this image
		else {
			return filterSync(image, imagefilter);
		}
		
	}
	
	public static Image mapVariants(Image image, Function<Image, Image> function) {
		if (image instanceof MultiResolutionCachedImage) {
			MultiResolutionCachedImage mrcImage = (MultiResolutionCachedImage) image;
			return mrcImage.map(function::apply);
		} else if (image instanceof MultiResolutionToolkitImage) {
			MultiResolutionToolkitImage mrtImage = (MultiResolutionToolkitImage) image;
			final Image resolutionVariant = mrtImage.getResolutionVariant();
			// For toolkit images, the base image and its single resolution variant are filtered
			// separately and combined into a new MultiResolutionToolkitImage.
			return new MultiResolutionToolkitImage(function.apply(mrtImage), function.apply(resolutionVariant));
		}
		return function.apply(image);
	}
	
	private static boolean onImageUpdate(boolean[] done, Image image, int info, int x, int y, int w, int h) {
		// && binds tighter than ||, so this reads as (size known and ALLBITS) or ABORT; returning
		// false tells AWT that no further updates are wanted.
		if (w != -1 && h != -1 && (info & ImageObserver.ALLBITS) != 0 || (info & ImageObserver.ABORT) != 0) {
			synchronized (done) {
				done[0] = true;
				done.notify();
			}
			return false;
		}
		return true;
	}
	
	private static Image applyFilter(ImageFilter filter, Image image) {
		return filterSync(image, filter);
	}

}
