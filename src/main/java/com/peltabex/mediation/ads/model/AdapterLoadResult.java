/*
 * Records one provider's part in an ad load: its id, whether it loaded, its start time relative to
 * the load, its duration and an optional error. It also gives value-based equality and a one-line
 * text form.
 */
package com.peltabex.mediation.ads.model;

import android.support.annotation.Nullable;

public class AdapterLoadResult {
	public final int id;
	public final int relativeStartTime;
	public final boolean didLoad;
	public final int duration;
	@Nullable public final AdapterLoadError error;

	/**
	 * The parameter order differs from the field order: didLoad comes before relativeStartTime.
	 */
	public AdapterLoadResult(final int id, final boolean didLoad, final int relativeStartTime, final int duration, @Nullable final AdapterLoadError error) {
		this.id = id;
		this.didLoad = didLoad;
		this.relativeStartTime = relativeStartTime;
		this.duration = duration;
		this.error = error;
	}

	@Override public boolean equals(final Object other) {
		boolean result = false;
		if (other instanceof AdapterLoadResult) {
			final AdapterLoadResult o = (AdapterLoadResult) other;
			result = id == o.id &&
					relativeStartTime == o.relativeStartTime &&
					didLoad == o.didLoad &&
					duration == o.duration &&
					((error != null && error.equals(o.error)) || error == o.error);
		}
		return result;
	}

	@Override public String toString() {
		final StringBuilder string = new StringBuilder("Provider id: ").append(id);
		if (didLoad) {
			string.append(" Cached");
		} else {
			string.append(" Did Not Load");
		}
		string.append(" Start time: ").append(relativeStartTime);
		string.append(" Duration: ").append(duration);
		string.append(" Error: ").append(error);
		return string.toString();
	}
}
