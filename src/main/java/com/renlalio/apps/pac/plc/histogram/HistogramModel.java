/*
 * One histogram series of the data view: the trigger tag that starts a sample, and the channels
 * whose values are sampled, each kept by its tag's name (the series key).
 */
package com.renlalio.apps.pac.plc.histogram;

import com.renlalio.common.model.tag.AdcAbstractTag;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one trigger and one channel list, each made with the model and kept for its whole life, so
 * callers change them through the getters rather than by setting new ones. The channels keep their
 * series in the order they were added.
 */
public class HistogramModel implements Serializable {

	private static final long serialVersionUID = 1L;

	public static class Trigger implements Serializable {
		private static final long serialVersionUID = 1L;
		private AdcAbstractTag tag;

		public AdcAbstractTag getTag() {
			return tag;
		}

		public void setData(AdcAbstractTag tag) {
			this.tag = tag;
		}
	}

	public static class Series implements Serializable {
		private static final long serialVersionUID = 1L;
		private String key;

		public Series(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}

		/**
		 * A new key also changes what getSeriesKey reports at this series' index.
		 */
		public void setKey(String key) {
			this.key = key;
		}
	}

	public static class Channels implements Serializable {
		private static final long serialVersionUID = 1L;
		private final List<Series> series = new ArrayList<>();

		/**
		 * Keys are not checked, so a null or repeated key adds one more series.
		 */
		public void add(String key) {
			series.add(new Series(key));
		}

		public int size() {
			return series.size();
		}

		/**
		 * An index outside 0 to size() - 1 throws IndexOutOfBoundsException from the list.
		 */
		public Series getSeries(int index) {
			return series.get(index);
		}

		/**
		 * Gives the same key as getSeries(index).getKey(), typed as Object.
		 */
		public Object getSeriesKey(int index) {
			return series.get(index).getKey();
		}
	}

	private final Trigger trigger = new Trigger();
	private final Channels channels = new Channels();

	public Trigger getTrigger() {
		return trigger;
	}

	public Channels getChannels() {
		return channels;
	}
}
