// Stand-in for d.a.a.S, the DNS message parser of an obfuscated outside library that DnsFilter
// calls: it parses the message with dnsjava and hands out its question.
package d.a.a;

import org.xbill.DNS.Message;
import org.xbill.DNS.Record;

import java.io.IOException;

public class S {
    private final Message message;

    public S(byte[] bytes) throws IOException {
        message = new Message(bytes);
    }

    /** The question of the message, or null when it has none. */
    public ra b() {
        Record question = message.getQuestion();
        return question == null ? null : new ra(question.getName(), question.getType());
    }
}
