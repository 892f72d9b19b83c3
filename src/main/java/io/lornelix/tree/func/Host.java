package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.Line;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * host(url): the host name of a URL, which may leave out its scheme ("www.a.com/x" gives
 * "www.a.com"); null when none can be read.
 */
public class Host extends StrFunc {
	@Override
	protected String compute(Line line) {
		String url = arg(0, line);
		if (url == null) {
			return null;
		}
		url = url.trim();
		String host = host(url);
		if (host == null && !url.contains("://")) {
			host = host("http://" + url);
		}
		return host;
	}

	private static String host(String url) {
		try {
			return new URI(url).getHost();
		} catch (URISyntaxException e) {
			return null;
		}
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
