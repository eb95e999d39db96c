/*
 * Performs one user-account read per instance: run builds a Reply from the link's responses, hands
 * it to the request's options, then clears both references so the instance no longer holds the
 * request or link.
 */
package unnamed;

import com.renlalio.data.DataSerializer;
import com.renlalio.data.UserAccountList;

import org.bouncycastle.util.Arrays;

/**
 * UserAccountTask reads the User Account data from the currently connected target.
 * <p>If the response flag is 0 and the reported size is 0, a Reply of status 601 is returned.
 * If the flag is 0, the data is read in blocks; otherwise the response payload is used.
 * The data is de-serialized into a User Account List, which is updated and has its current
 * account reset to null. The list is set as the payload of the Reply, with a status of 0.
 * If there is no response at all, the status is 8.</p>
 * <p>The ConnectionOptions of the associated request are obtained. If they are not null, the
 * reply is passed to them.</p>
 * <p>Finally, the task's Command and Link references are reset to null.</p>
 */
public class UserAccountTask implements Runnable {
	
	private Command2 request = null;
	private Link link = null;
	
	public UserAccountTask(Command2 request, Link link) {
		this.request = request;
		this.link = link;
	}
	
	@Override
	public void run() {
		processRequest();
		request = null;
		link = null;
	}
	
	private void processRequest() {
		
		// The status starts at 1 and stays there if the response is not a type-4 DataResponse or
		// if deserialisation yields null.
		Reply reply = new Reply(1);

		// retrieve user accounts data
		Response response = link.send(new DataRequest((short) 4));

		if (response == null) {
			reply.setStatus(8);
		} else if (response instanceof DataResponse) {
			DataResponse dr = (DataResponse)response;
			if (dr.getType() == 4) {

				// When the flag is 0 the bytes come from block requests in readUserAccountBytes,
				// otherwise from this response's own payload.
				boolean singleMessage = dr.getFlag() == 0;
				// A flag of 0 with a size of 0 gives status 601 without sending any block
				// requests.
				if (!singleMessage || (dr.getSize() != 0)) {

					UserAccountList accounts = null;

					byte[] udata = singleMessage ?
							readUserAccountBytes() : dr.getPayload();
					accounts = (UserAccountList)DataSerializer.getInstance().deserialize(udata);

					if (accounts != null) {
						accounts.update();
						accounts.setCurrentUser(null);
						reply.setPayload(accounts);
						reply.setStatus(0);
					}
				} else {
					reply.setStatus(601);
				}
			}
		}

		// pass the reply to the request's options
		ConnectionOptions options = request.getOptions();
		// With no options attached the reply is not delivered anywhere.
		if (options != null) {
			options.handleReply(request.getRequestId(), reply);
		}
	}
	
	private byte[] readUserAccountBytes() {
		byte[] dataArray = new byte[0];
		// request the data in blocks
		int lowerBound = 0;
		int dataSize = -1; // invalid size will force while loop to start; this gets updated by the data response
		// dataSize starts negative so the first request always goes out, and each response resets
		// it to the reported total. For example, a total of 1000 in chunks of 400 moves lowerBound
		// from 0 to 400, 800, then 1000, and the loop stops.
		while ((dataSize < 0) || (lowerBound < dataSize)) {
			// request a block of data and get a response
			DataRequest dr = new DataRequest((short) 5, lowerBound);
			Response udr = link.send(dr);
			if (udr instanceof DataResponse) {
				DataResponse r = (DataResponse)udr;
				dataSize = r.getTotalLength();
				int chunkLength = r.getChunkLength();

				// Grows the array by exactly this chunk's length so the chunk lands at offset
				// lowerBound.
				dataArray = Arrays.copyOf(dataArray, lowerBound + chunkLength);
				System.arraycopy(r.getChunk(), 0, dataArray, lowerBound, chunkLength);

				lowerBound = dataArray.length;
			} else {
				// Any reply that is not a DataResponse ends the reading, and the bytes gathered so
				// far are returned, possibly none.
				break;
			}
		}
		return dataArray;
	}
}
