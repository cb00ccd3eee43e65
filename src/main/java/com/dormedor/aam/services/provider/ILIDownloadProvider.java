package com.dormedor.aam.services.provider;

/**
 * Receives the outcome of a download provider.
 */
public interface ILIDownloadProvider {

	/** The download finished; data holds what was downloaded. */
	void dataReady(Object... data);

	/** The download failed. */
	void dataError();
}
