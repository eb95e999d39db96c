/*
 * Sends a count and a list of key/value entries taken from the request arguments as one Query over
 * the link. A QueryResult with status 0 turns into a payload of its count and its values mapped by
 * the entry values.
 */
package unnamed;

import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Sends the count and the entries found in the request arguments as a single
 * query over the link. On success the reply holds the result's count and the
 * result's mapping of the entry values.
 */
public class QueryTask extends LinkTask {

	@Override
	public void run() {
		Reply reply = new Reply();
		reply.setStatus(1);
		
		Vector<Object> args = (Vector<Object>)request.getArguments();
		int count = (Integer) args.get(0);
		// Argument 0 must be an Integer and argument 1 a list of Map.Entry; each entry is copied
		// with Map.entry, which rejects null keys and values.
		List<Map.Entry<Object, Object>> variables = ((List<?>)args.get(1))
				.stream()
				.map(obj -> (Map.Entry<?, ?>)obj)
				.map(e -> Map.<Object, Object>entry(e.getKey(), e.getValue()))
				.toList();
		
		Query query = new Query(count, variables);
		Response response = link.send(query);
		if (response instanceof QueryResult) {
			QueryResult queryResult = (QueryResult)response;
			if (queryResult.getStatus() == 0) {
				Vector<Object> writeReply = new Vector<>();
				writeReply.add(queryResult.getCount());
				// mapValues receives only the entry values, in request order.
				writeReply.add(queryResult.mapValues(
						variables.stream()
						.map(Map.Entry::getValue)
						.toList())
				);
				reply.setPayload(writeReply);
				reply.setStatus(0);
			}
		}
		// otherwise the status stays 1
	
		sendReply(reply);
	}
	
}
