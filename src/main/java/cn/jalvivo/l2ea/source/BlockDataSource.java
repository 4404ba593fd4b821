/*
 * Streams hash URIs to ExoPlayer from per-block files. open parses the host into a hash, an
 * optional 'g' version and a block count, and builds one BlockItem per block; read then maps the
 * stream offset to a block. A valid BlockItem reads its file directly. Otherwise it asks the
 * static sourceService, through the Factory's Handler, and waits on itself until the OnComplete
 * callback notifies it. close cancels the callback of the block read last. All items of one source
 * share its md5 digest and contentTmp buffer.
 */
package cn.jalvivo.l2ea.source;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

/**
 * Serves "hash" URIs whose content is split into 1 MiB block files under blocksFolder/<hash>/.
 * read() blocks until a missing block is delivered through sourceService, or for a second at most.
 */
public class BlockDataSource implements DataSource {

	/**
	 * Every source from one Factory shares its Handler. new Handler() binds that Handler to the
	 * looper of the thread creating the Factory, so requests and cancels are posted there.
	 */
	public static class Factory implements DataSource.Factory {

		Handler handler;
		BlocksManager blocksManager;

		public Factory(Context context) {
			blocksManager = new BlocksManager(context);
			handler = new Handler();
		}

		@Override
		public DataSource createDataSource() {
			BlockDataSource source = new BlockDataSource();
			source.handler = handler;
			return source;
		}
	}

	public interface OnComplete {
		void onComplete(String key, int idx);

	}

	/**
	 * Static, so one service serves every source. While it is null, requests are dropped and
	 * waiting readers give up after a second.
	 */
	public static SourceService sourceService;

	public interface SourceService {

		/**
		 * 退订
		 */
		void cancel(OnComplete onComplete);

		void request(String key, int idx, OnComplete onComplete);

	}

	static public void request(String key, int idx, OnComplete onComplete) {
		if (sourceService != null)
			sourceService.request(key, idx, onComplete);
	}

	/**
	 * Reads the outer source's hash, so it must be built after hash is set, as open does.
	 */
	private class BlockItem {
		OnComplete onComplete;
		int index;

		boolean complete = false;

		public BlockItem(int index, char version) {
			super();
			this.index = index;
			this.version = version;
			String targetFileName = MC.encrypt(hash, index);
			File file = new File(BlocksManager.blocksFolder + "/" + hash
					+ "/" + targetFileName);
			complete = isFileOk(file);
		}

		char version;

		/**
		 * For version 'g' the 16-byte header is skipped too, so a fileOffset of 100 skips 116
		 * bytes. A missing file or an I/O error yields 0, unlike the -1 that read uses for end of
		 * input.
		 */
		private int readFromFile(byte[] buffer, long fileOffset, int offset,
				int readLength) {
			String targetFileName = MC.encrypt(hash, index);
			File file = new File(BlocksManager.blocksFolder + "/" + hash
					+ "/" + targetFileName);
			if (!file.exists())
				return 0;
			int headOffset = 0;
			if (version == 'g')
				headOffset = 0X10;
			try (FileInputStream in = new FileInputStream(file)) {
				in.skip(headOffset + fileOffset);
				return in.read(buffer, offset, readLength);
			} catch (IOException e) {
				e.printStackTrace();
				return 0;
			}
		}

		/**
		 * A file of any version other than 'g' is valid once it exists. For 'g', the first 16
		 * bytes must equal the MD5 of what a single read into contentTmp returns. A short header
		 * or any exception counts as invalid.
		 */
		boolean isFileOk(File file) {
			if (!file.exists())
				return false;

			if (version != 'g')
				return true;

			FileInputStream fileInputStream = null;
			try {

				fileInputStream = new FileInputStream(file);
				byte[] head = new byte[0X10];
				int ret = fileInputStream.read(head);
				if (ret < 0X10)
					return false;

				contentTmpLen = fileInputStream.read(contentTmp);

				if (md5 == null)
					md5 = MessageDigest.getInstance("MD5");

				md5.reset();
				md5.update(contentTmp, 0, contentTmpLen);
				byte[] result = md5.digest();

				for (int i = 0; i < 0X10; i++)
					if (result[i] != head[i])
						return false;
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				if (fileInputStream != null)
					try {
						fileInputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}
		
		/**
		 * Returns the bytes read, or 0 when the block is still missing after the wait. The posted
		 * Runnable stores a new OnComplete, which close later cancels. It calls sourceService on a
		 * fresh thread, not on the Handler's thread.
		 */
		int request(final byte[] buffer, long fileOffset, final int offset,
				final int readLength) {
			
			if(complete){
				return readFromFile(buffer, fileOffset, offset, readLength);
			}
			Log.i("BlocksManager", "Wait for " + hash + " idx : " + index);
			handler.post(new Runnable() {
				@Override
				public void run() {
					onComplete = new OnComplete() {
						@Override
						public void onComplete(String key, int idx) {
							synchronized (BlockItem.this) {
								BlockItem.this.notify();
								Log.i("BlocksManager", "Got for " + key
										+ " idx : " + index);
							}
						}
					};
					Thread t = new Thread() {
						@Override
						public void run() {
							if (sourceService != null)
								sourceService
										.request(hash, index, onComplete);

						}
					};
					t.start();
				}
			});

			synchronized (this) {
				try {
					// The file is checked before waiting, so a block delivered before the wait is not
					// missed, and the wait ends after a second, so an unanswered request is asked again.
					String targetFileName = MC.encrypt(hash, index);
					File file = new File(BlocksManager.blocksFolder + "/"
							+ hash + "/" + targetFileName);
					complete = isFileOk(file);
					if (!complete) {
						BlockItem.this.wait(1000);
						// The file is re-checked after the wakeup. A still-invalid file leaves
						// complete false.
						complete = isFileOk(file);
					}

				} catch (InterruptedException e) {
					e.printStackTrace();
					return 0;
				}
			}
			if (complete) {
				return readFromFile(buffer, fileOffset, offset, readLength);
			}
			return 0;
		}

		/**
		 * Posted to the same Handler as the request, so it runs after any earlier pending request
		 * has stored onComplete.
		 */
		public void close() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (sourceService != null)
						sourceService.cancel(onComplete);
				}
			});
		}
	}

	Handler handler;
	BlockItem currentReading;

	static final int BLOCK_SIZE = 1024 * 1024; // 1M
	BlockItem[] blockStatus;
	MessageDigest md5;
	byte[] contentTmp = new byte[BLOCK_SIZE];

	int contentTmpLen = 0;
	long fileOffset = 0;
	String hash;

	@Override
	public void close() throws IOException {
		if (currentReading != null) {
			currentReading.close();
			currentReading = null;
		}
	}

	@Override
	public Uri getUri() {
		return null;
	}

	/**
	 * Schemes other than hash return size 0. The host is 32 hash characters, an optional 'g', then
	 * the block count in decimal; 32 characters followed by g5 give 5 blocks and a size of
	 * 5242880. Items are rebuilt only for a new host, so reopening at another position keeps their
	 * state.
	 */
	@Override
	public long open(DataSpec dataSpec) throws IOException {
		long size = 0;
		if (dataSpec.uri.getScheme().equals("hash")) {
			String key = dataSpec.uri.getHost();
			char version = '_';
			int blockCount = 0;
			if (key.charAt(32) == 'g') {
				// g 版本：每个块文件最前面16字节为其余内容的md5，
				// 读取时需要跳过这16字节，并校验md5是否匹配
				String suffix = key.substring(33);
				blockCount = Integer.parseInt(suffix);
				version = key.charAt(32);
			} else {
				String suffix = key.substring(32);
				blockCount = Integer.parseInt(suffix);
			}

			if (!key.equals(hash)) {
				hash = key;
				blockStatus = new BlockItem[blockCount];
				for (int i = 0; i < blockCount; i++)
					blockStatus[i] = new BlockItem(i, version);
			}

			fileOffset = dataSpec.position;
			// The long cast keeps 2048 or more blocks from overflowing int.
			size = blockCount * (long) BLOCK_SIZE;
		}
		return size;
	}

	/**
	 * One call never crosses a block boundary: a fileOffset of 1048000 gives block 0, an in-block
	 * offset of 1048000 and at most 576 bytes. Only a positive count advances fileOffset, so after
	 * a 0 the next call retries the same block.
	 */
	@Override
	public int read(byte[] buffer, int offset, int readLength)
			throws IOException {
		int readed = -1; // past the last block: the end of the input
		int blockIdx = (int) (fileOffset / BLOCK_SIZE);
		if (blockIdx < blockStatus.length) {
			long nfileOffset = fileOffset - blockIdx * (long) BLOCK_SIZE;
			int nread = (int) (BLOCK_SIZE - nfileOffset);
			int ntotal = Math.min(readLength, nread);

			BlockItem item = blockStatus[blockIdx];
			readed = item.request(buffer, nfileOffset, offset, ntotal);

			if (readed > 0)
				fileOffset += readed;

			currentReading = item;
		}

		return readed;
	}

}
