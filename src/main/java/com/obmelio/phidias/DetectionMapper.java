/*
 * Turns raw detection rows into ResultHolder entries, each pairing the row's integer code with a
 * map of named values scaled to view coordinates. setScale must run before mapDetections, because
 * every coordinate is multiplied by the static scaleX and scaleY it sets. While contact mode is
 * on, code 7 is rewritten to 10 before mapping. Contact lines from codes 2 and 3 are collected in
 * a static list during one call and returned as one extra entry with code 13. Rows with any code
 * not listed in mapDetection get a null map.
 */
package com.obmelio.phidias;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class DetectionMapper {

	/**
	 * Multiplies detection x values. Set by setScale and shared by every call.
	 */
	private static float scaleX;
	private static float scaleY;
	private static boolean contactEnabled;
	/**
	 * Holds only the current call's contact lines. mapDetections replaces it at its start.
	 */
	private static List contactLines;
	

	/**
	 * Reads only the first numDetections rows, each with the code in column 0. Rows are changed in
	 * place when code 7 is rewritten.
	 */
	public static ArrayList mapDetections(float[][] rawDetections, int numDetections) {
		ArrayList result = new ArrayList();
		// The list is reset before any mapDetection call, because codes 2 and 3 append to it.
		// Without the reset, lines from earlier frames would be returned again.
		contactLines = new ArrayList();
		for(int i = 0; i < numDetections; i++){
			if(contactEnabled && (int) rawDetections[i][0] == 7){
				// The rewritten code 10 has no case in mapDetection, so that row's holder carries
				// a null map.
				rawDetections[i][0] = 10;
			}
			result.add(new ResultHolder((int) rawDetections[i][0], mapDetection(rawDetections[i])));
		}
		// Added only when at least one code 2 or 3 row was mapped, so a frame without contact
		// lines has exactly numDetections entries.
		if(!contactLines.isEmpty()){
			HashMap map = new HashMap();
			map.put("contact_lines", contactLines);
			result.add(new ResultHolder(13, map));
		}
		return result;
	}

	public static void setContactEnabled(boolean on) {
		contactEnabled = on;
	}

	private static HashMap mapDetection(float[] detection) {
		HashMap result =  new HashMap();
		switch ((int) detection[0]) {
			case 1: 
				// Columns 1 to 4 are left, top, right and bottom. For example, with scaleX 3.6 an
				// x of 100 becomes 360.
				RectF rect = new RectF(detection[1] * scaleX, detection[2] * scaleY, detection[3] * scaleX, detection[4] * scaleY);
				result.put("faceRect", rect);
				break;
			case 2: 
				float[] contactLine = new float[]{detection[1] * scaleX, detection[2] * scaleY, detection[3] * scaleX, detection[4] * scaleY};
				result.put("contact_line", contactLine);
				contactLines.add(contactLine);
				break;
			case 3: 
				float[] contactLine1 = new float[]{detection[1] * scaleX, detection[2] * scaleY, detection[3] * scaleX, detection[4] * scaleY};
				result.put("contact_line", contactLine1);
				contactLines.add(contactLine1);
				break;
			case 4: 
				// The scene index is offset by 100 and truncated, so 3.0 becomes type 103.
				int sceneCode = (int) (detection[1] + 100);
				result.put("type", sceneCode);
				// The tilt, azimuth and probability fields need columns 2 to 10, so shorter rows
				// carry only the type.
				if(detection.length >= 11) {
					result.put("tilt", detection[2]);
					result.put("azimuth", detection[3]);
					result.put("prob_cluttered", detection[4]);
					result.put("prob_open", detection[5]);
					result.put("prob_still", detection[6]);
					result.put("prob_confined", detection[7]);
					result.put("prob_sunset", detection[8]);
					result.put("prob_food", detection[9]);
					result.put("prob_indoor", detection[10]);
				}
				break;
			case 5: 
				// Code 5 is a horizontal location, so it uses the x scale. Code 6 below uses the y
				// scale.
				result.put("loc", detection[1] * scaleX);
				result.put("weight", detection[2]);
				break;
			case 6: 
				result.put("loc", detection[1] * scaleY);
				result.put("weight", detection[2]);
				break;
			case 9: 
				result.put("crossing_line", new float[]{(detection[1] * scaleX), (detection[2] * scaleY), (detection[3] * scaleX), (detection[4] * scaleY)});
				break;
			case 20: 
				result.put("tiltAdjustment", detection[1]);
				break;
			case 21:
				result.put("tiltAdjustment", detection[1]);
				break;
			default:
				return null;
		}	
		return result;
	}
	
	/**
	 * The scale is the target size over the detector size. For example, width 1080 with scaleWidth
	 * 300 gives scaleX 3.6.
	 */
	public static void setScale(int width, int height, double scaleWidth, double scaleHeight){
		scaleX = (float) (width/scaleWidth);
		scaleY = (float) (height/scaleHeight);
	}

}
