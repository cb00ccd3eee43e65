package com.ixvario.commons.http.entity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * Wraps an entity so that writing its body reports percentage progress to a callback.
 */
public class ProgressHttpEntityWrapper extends HttpEntityWrapper {

	private final ProgressCallback progressCallback;
	
	/**
	 * Creates a new wrapper.
	 *
	 * @param entity
	 *            the entity to be wrapped. It is not allowed to be
	 *            <code>null</code>.
	 */
	public ProgressHttpEntityWrapper(final HttpEntity entity, final ProgressCallback progressCallback) {
		super(entity);
		this.progressCallback = progressCallback;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {		
		// An existing progress stream is reused rather than wrapped again, so nested wrappers do
		// not count each byte twice.
		this.wrappedEntity.writeTo(out instanceof ProgressFilterOutputStream ? out : 
			new ProgressFilterOutputStream(out, progressCallback, this.getContentLength()));
	}
	
	/**
	 * Counts bytes written through it and reports the running percentage after every write.
	 */
	static class ProgressFilterOutputStream extends FilterOutputStream {

		private final ProgressCallback progressCallback;
		private long transferred;
		private long totalBytes;
		
		/**
		 * Creates a new filter output stream that reports the written
		 * percentage of <code>totalBytes</code> to the callback.
		 *
		 * @param out
		 *            the underlying output stream to be assigned to
		 *            the field <tt>this.out</tt> for later use.
		 */
		ProgressFilterOutputStream(final OutputStream out, final ProgressCallback progressCallback, final long totalBytes) {
			super(out);
			this.progressCallback = progressCallback;
			this.transferred = 0;
			this.totalBytes = totalBytes;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {			
			// Bytes are counted only after the underlying write returns, so a failed write is not
			// reported as progress.
			out.write(b, off, len);
			this.transferred += len;
			progressCallback.onProgress(getCurrentProgress());
		}
		
		@Override
		public void write(int b) throws IOException {
			out.write(b);
			this.transferred++;
			progressCallback.onProgress(getCurrentProgress());
		}
		
		/**
		 * For example, 512 of 2048 bytes gives 25.0. With totalBytes of 0 the float division gives
		 * Infinity or NaN, and a negative length gives a negative value.
		 */
		private float getCurrentProgress() {
			return ((float) this.transferred / (float) this.totalBytes) * 100;
		}		
	}
	
	public interface ProgressCallback {
		public void onProgress(float progress);
	}
}
