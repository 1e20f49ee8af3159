import com.github.dormevel.common.EasyBoard;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Puts three variables on a board, then resolves a text and evaluates a condition with them.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		EasyBoard board = new EasyBoard(new Properties());
		String owner = EasyBoard.OWNER_GLOBAL;

		board.putString(owner, "name", "Bob");
		Map<String, String> user = new LinkedHashMap<String, String>();
		user.put("id", "42");
		user.put("role", "admin");
		board.putMap(owner, "user", user);
		board.putString(owner, "doc", "{\"a\": {\"b\": 1}}");

		System.out.println(board.resolve(owner,
				"${name} (${user.id}) is ${uppercase>${name}}; a of doc is ${jsonpath:$.a>doc}"));
		System.out.println("name is Bob: " + board.evaluate(owner, "name is Bob"));
	}
}
