package unique.packagename.rlmi;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class RlmiNotify {

	private SipCommand mSipCommand;

	private Chunk[] mChunks;

	private RlmiNotify(SipCommand sipCommand, Chunk[] chunks) {
		this.mSipCommand = sipCommand;
		this.mChunks = chunks;
	}

	public int getChunksCount() {
		return this.mChunks.length;
	}

	public Chunk getChunk(int idx) {
		return this.mChunks[idx];
	}

	public SipCommand getSipCommand() {
		return this.mSipCommand;
	}

	public static RlmiNotify parse(String content) throws IOException {
		SipCommand sipCommand = SipCommand.parse(content);
		String boundary = SipCommand.getParamValue(sipCommand.getHeaderValue("Content-Type"), "boundary");

		Chunk[] chunks = split(sipCommand.getBody(), boundary);
		return new RlmiNotify(sipCommand, chunks);
	}

	private static Chunk[] split(String multipartContent, String boundary) {
		ArrayList<String> chunkStrings = new ArrayList<String>(5);
		// For boundary "x", the content "--x\r\nA\r\n--x\r\nB\r\n--x--" yields the chunks "A\r\n"
		// and "B\r\n".
		String chunkStartBoundary = String.format("--%s\r\n", boundary);
		String chunkEndBoundary = String.format("--%s--", boundary);

		// Multipart content has START_BOUNDARY CHUNK START_BOUNDARY CHUNK ... END_BOUNDARY
		int chunkStart = 0; // Chunk start like "--START_BOUNDARY\r\n..."
		int chunkEnd; // Chunk end like "\r\n--START_BOUNDARY..." or "\r\n--END_BOUNDARY--"
		int lastCharIndex = multipartContent.length() - 1;
		while (true) {
			chunkStart = multipartContent.indexOf(chunkStartBoundary, chunkStart); // find boundary start
			if (chunkStart < 0)
				break; // Not found nor first chunk, even no chunks
			// A start boundary at the very end carries no chunk.
			if (chunkStart >= lastCharIndex)
				break; // Not a chunk -- just the ending boundary

			// The search starts at chunkStart + 1 so the current boundary is not found again.
			chunkEnd = multipartContent.indexOf(chunkStartBoundary, chunkStart + 1); // Find beginning of the next
			// chunk -> starting
			// boundary
			if (chunkEnd < 0) { // Last chunk -> ending boundary
				chunkEnd = multipartContent.indexOf(chunkEndBoundary, chunkStart + 1);
				if (chunkEnd < 0)
					break; // Not a chunk if not found
			}

			// extract the chunk string (include \r\n in the end)
			String singleChunk = multipartContent.substring(chunkStart + chunkStartBoundary.length(), chunkEnd);
			chunkStrings.add(singleChunk);

			// Advance chunkStart to the end of the last chunk, so that we don't rescan - Chunk start like
			// "--START_BOUNDARY\r\n..."
			chunkStart = chunkEnd;

		}
		Chunk[] chunks = new Chunk[chunkStrings.size()];
		for (int i = 0; i < chunks.length; ++i) {
			try {
				// A chunk that fails to parse leaves a null slot, so callers of getChunk can get
				// null.
				chunks[i] = Chunk.parse(chunkStrings.get(i));
			} catch (IOException e) {
				Log.w(RlmiPresenceManager.TAG, "Cannot parse chunk", e);
			}
		}
		return chunks;
	}

	/**
	 * Returns null when no chunk has this id.
	 */
	public Chunk getChunkById(String contentId) {

		Chunk result = null;
		for (Chunk chunk : mChunks) {
			String ChunkContentId = chunk != null ? chunk.getContentId() : null;
			if (contentId.equals(ChunkContentId)) {
				result = chunk;
				break;
			}
		}
		return result;
	}

	public static class Chunk {
		private Map<String, SipCommand.Header> mHeaders;

		private String mBody;

		public Chunk(Map<String, SipCommand.Header> headers, String body) {
			mHeaders = headers;
			mBody = body;
		}

		public String getContentType() {
			return mHeaders.get("Content-Type").getValue();
		}

		public String getContentId() {
			String cid = mHeaders.get("Content-ID").getValue();
			// Strips the first and last characters whatever they are, e.g. "<abc>" becomes "abc".
			if (cid != null) {
				/**
				 * Content id value usually appears in <> brackets.
				 */
				cid = cid.substring(1, cid.length() - 1);
			}
			return cid;

		}

		public String getBody() {
			return mBody;
		}

		public static Chunk parse(String content) throws IOException {
			// Headers end at the first blank line. The body keeps everything after it, including
			// the trailing \r\n.
			int headersEndPos = content.indexOf("\r\n\r\n");
			if (headersEndPos < 0)
				throw new IOException("Chunk headers are not terminated");
			String headersString = content.substring(0, headersEndPos);

			int bodyStartPos = headersEndPos + "\r\n\r\n".length();
			String body = content.substring(bodyStartPos);

			Map<String, SipCommand.Header> headers = new HashMap<String, SipCommand.Header>();
			SipCommand.parseHeaders(headersString, headers);

			return new Chunk(headers, body);
		}
	}
}
