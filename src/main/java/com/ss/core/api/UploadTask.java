/*
 * Uploads a file to a device in 400-byte blocks. run reads the file and fills a pooled runnable
 * with one UploadFileReq per block, then hands it to a shared 10-thread pool. Each runnable sends
 * its block through serverControl and reports back through the synchronized success or fail
 * methods, which count blocks and notify the listener. The first failure completes the task, and
 * blocks still waiting stop sending. The pool of 1024 runnables limits how many blocks can be
 * waiting at once.
 */
package com.ss.core.api;

import com.ss.common.LoggerFactory;
import com.ss.core.IOChannel;
import com.ss.core.ServerControl;
import com.ss.protocol.bean.Response;
import com.ss.protocol.bean.request.UploadFileReq;
import com.ss.protocol.bean.response.UploadFileResp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public class UploadTask implements Runnable {

	public static final String TAG = UploadTask.class.getSimpleName();
	public static final LoggerFactory.Logger logger = LoggerFactory.getLogger(TAG);

	/**
	 * Streams the whole file through a DigestInputStream and returns the 16-byte MD5 digest.
	 * Returns null for a null file or when reading fails.
	 */
	public static byte[] encryptMD5File(final File file) {
		byte[] result = null;
		FileInputStream inputStream = null;
		if (file == null) {
			return null;
		}
		try {
			inputStream = new FileInputStream(file);
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			DigestInputStream digestInputStream = new DigestInputStream(inputStream, messageDigest);
			int bufferSize = 256 * 1024;
			byte[] buffer = new byte[bufferSize];
			while (true) {
				if (digestInputStream.read(buffer) > 0) {
					continue;
				}
				break;
			}
			messageDigest = digestInputStream.getMessageDigest();
			result = messageDigest.digest();
		} catch (NoSuchAlgorithmException | IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public static interface Listener {

		void onProgress(int progress);

		void onSuccess();

		void onFailure(int reason);
	}

	private static class UploadBlockRunnablePool {

		/**
		 * 1024 prebuilt runnables are shared by all tasks. take blocks once they are all in use.
		 */
		private static final BlockingQueue<UploadBlockRunnable> queue = new LinkedBlockingQueue<>();

		static {
			for (int i = 0; i < 1024; i++) {
				queue.add(new UploadBlockRunnable());
			}
		}

		public static UploadBlockRunnable take() throws InterruptedException {
			UploadBlockRunnable uploadBlockRunnable = null;
			// Waits up to 512 one-second polls, about 8.5 minutes, and then throws
			// InterruptedException.
			for (int i = 0; i < 512; i++) {
				uploadBlockRunnable = queue.poll(1, TimeUnit.SECONDS);
				if (uploadBlockRunnable != null) {
					break;
				}
			}
			if (uploadBlockRunnable == null) {
				throw new InterruptedException("uploadBlockRunnable leak.");
			}
			uploadBlockRunnable.uploadTask = null;
			uploadBlockRunnable.uploadFileReq = null;
			return uploadBlockRunnable;
		}

		public static void put(UploadBlockRunnable uploadBlockRunnable) {
			if (uploadBlockRunnable == null) {
				return;
			}
			try {
				uploadBlockRunnable.uploadTask = null;
				uploadBlockRunnable.uploadFileReq = null;
				queue.put(uploadBlockRunnable);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private static class UploadBlockRunnable implements Runnable {

		public static final String TAG = UploadBlockRunnable.class.getSimpleName();
		public static final LoggerFactory.Logger logger = LoggerFactory.getLogger(TAG);

		UploadTask uploadTask;

		UploadFileReq uploadFileReq;

		@Override
		public void run() {
			boolean success = false;
			// Retry the block up to 50 times while the task is still running
			for (int i = 0; i < 50; i++) {
				try {
					// Stops resending once the task has completed, for example because another
					// block failed. success stays false, so fail only returns this runnable to the
					// pool.
					if (uploadTask == null || uploadTask.complete) {
						break;
					}
					if (uploadFileReq == null) {
						break;
					}
					// A timeout or an unparsable response throws, which is caught below and
					// counted as one used attempt.
					uploadTask.send(uploadFileReq);
					success = true;
					break;
				} catch (Exception e) {
					logger.debug("", e);
				}
			}
			try {
				if (uploadTask != null) {
					if (success) {
						uploadTask.success(this);
					} else {
						uploadTask.fail(this);
					}
				}
			} catch (Exception e) {
				logger.debug("", e);
			}
		}
	}

	/**
	 * Static pool shared by every UploadTask, so at most 10 blocks are being sent at any time.
	 */
	private static final ExecutorService fixedThreadPool = Executors.newFixedThreadPool(10);

	final ServerControl<IOChannel> serverControl;
	final File file;
	final byte[] srcDeviceId;
	final byte[] destDeviceId;
	final byte[] fileMD5;
	final long fileSize;
	final int blockSize;
	final int blockCount;
	AtomicInteger uploadedCount = new AtomicInteger(0);
	volatile boolean complete = false;

	Listener listener;

	public UploadTask(ServerControl<IOChannel> serverControl, File file, byte[] srcDeviceId, byte[] destDeviceId, Listener listener) {
		this.serverControl = serverControl;
		this.file = file;
		this.srcDeviceId = srcDeviceId;
		this.destDeviceId = destDeviceId;
		this.fileMD5 = encryptMD5File(file);
		this.fileSize = file.length();
		this.blockSize = 400;
		// Ceiling division. For example, a 1000-byte file gives 2 + 1 = 3 blocks of 400, 400 and
		// 200 bytes. An empty file gives 0.
		this.blockCount = (int) (fileSize / blockSize + (fileSize % blockSize > 0 ? 1 : 0));
		this.listener = listener;
	}

	public Response send(UploadFileReq req) throws InterruptedException, TimeoutException, ParseException {
		Response resp = serverControl.send(req);
		// Re-parses the raw response as an UploadFileResp. A ParseException counts as a failed
		// attempt in the caller.
		return new UploadFileResp(resp.getBytes());
	}

	@Override
	public void run() {
		try (FileInputStream fileInputStream = new FileInputStream(file)) {
			long startPosition = 0;
			long endPosition = 0;
			byte[] fileData = new byte[blockSize];
			int len = 0;
			// Positions come from the bytes actually read, and copyOf trims the last short block.
			// Every request uses index 0.
			while ((len = fileInputStream.read(fileData)) > 0) {
				startPosition = endPosition;
				endPosition += len;
				UploadBlockRunnable uploadBlockRunnable = UploadBlockRunnablePool.take();
				uploadBlockRunnable.uploadTask = UploadTask.this;
				uploadBlockRunnable.uploadFileReq = new UploadFileReq(srcDeviceId, destDeviceId, (byte) 0, fileMD5, fileSize, startPosition, endPosition, Arrays.copyOf(fileData, len));
				fixedThreadPool.execute(uploadBlockRunnable);
			}
			// An empty file has no block to send, so nothing would ever end the task
			if (blockCount == 0) {
				fail(null);
			}
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
			fail(null);
		}
	}

	/**
	 * Synchronized so that counting and listener calls do not interleave. With 3 blocks, progress
	 * goes 33, then 66, then 100 followed by onSuccess. Calls after completion only return the
	 * runnable to the pool.
	 */
	synchronized void success(UploadBlockRunnable uploadBlockRunnable) {
		if (!complete) {
			if (uploadedCount.addAndGet(1) >= blockCount) {
				complete = true;
				listener.onProgress(100);
				listener.onSuccess();
			} else {
				listener.onProgress(100 * uploadedCount.get() / blockCount);
			}
		}
		UploadBlockRunnablePool.put(uploadBlockRunnable);
	}

	/**
	 * Reports failure only once, always with reason 0. A null runnable, passed from run, is
	 * ignored by put.
	 */
	synchronized void fail(UploadBlockRunnable uploadBlockRunnable) {
		if (!complete) {
			complete = true;
			listener.onFailure(0);
		}
		UploadBlockRunnablePool.put(uploadBlockRunnable);
	}
}
