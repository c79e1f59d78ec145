/*
 * Jersey calls create for each resource method. Only methods carrying SideEffects get a response
 * filter, which holds the annotation's path templates and the injected UriInfo. After the method
 * runs, filter resolves each template against the request path and fills its placeholders. It then
 * puts the request's REST prefix in front and writes all the paths, joined by ", ", into a single
 * header.
 */
package modules.web.core.rest.providers.storer;

import com.sun.jersey.api.model.AbstractMethod;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponse;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.ResourceFilter;
import com.sun.jersey.spi.container.ResourceFilterFactory;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import modules.web.core.WebRequest;
import modules.web.core.rest.providers.GsonProvider;

/**
 * For a method marked {@link SideEffects}, a successful answer names the resources the client's
 * store must fetch again in the header X-Side-Effects. Each path is resolved against the request
 * path, so for POST reg/5/teams "." is reg/5/teams and ".." is reg/5; {name} is filled from the
 * path parameters, else from the answer's map key or field of that name. WebMain registers it.
 */
public class SideEffectsFilterFactory implements ResourceFilterFactory {

	public static final String HEADER = "X-Side-Effects";

	private static final Pattern placeholder = Pattern.compile("\\{(\\w+)\\}");

	@Context
	private UriInfo uriInfo;

	@Override
	public List<ResourceFilter> create(AbstractMethod am) {
		SideEffects se = am.getAnnotation(SideEffects.class);
		// Returning null rather than an empty list tells Jersey this method has no filter.
		if (se == null)
			return null;
		return Collections.<ResourceFilter> singletonList(new SideEffectsFilter(se.value(), uriInfo));
	}

	private static class SideEffectsFilter implements ResourceFilter, ContainerResponseFilter {
		private final String[] paths;
		private final UriInfo uriInfo;

		SideEffectsFilter(String[] paths, UriInfo uriInfo) {
			this.paths = paths;
			this.uriInfo = uriInfo;
		}

		@Override
		public ContainerRequestFilter getRequestFilter() {
			return null;
		}

		@Override
		public ContainerResponseFilter getResponseFilter() {
			return this;
		}

		@Override
		public ContainerResponse filter(ContainerRequest request, ContainerResponse response) {
			// Redirects and errors (status 300 and above) get no header, so after a failed call
			// the client refreshes nothing.
			if (response.getStatus() >= 300)
				return response;
			WebRequest wr = WebRequest.getCurrent();
			// Without a current WebRequest the paths start at the bare root "/".
			String prefix = wr != null ? GsonProvider.restPrefix(wr) : "/";
			// The trailing slash makes the request path a directory for URI.resolve. With path
			// reg/5/teams the base is /reg/5/teams/, so "." resolves to /reg/5/teams/ and ".."
			// resolves to /reg/5/.
			URI base = URI.create("/" + request.getPath(false) + "/");
			List<String> resolved = new ArrayList<String>();
			for (String path : paths) {
				String p = base.resolve(fill(path, response.getEntity())).getPath();
				// Strips leading and trailing slashes so the path joins the prefix, which already
				// ends in "/"; for example /reg/5/ becomes reg/5.
				p = p.replaceAll("^/+|/+$", "");
				resolved.add(prefix + p);
			}
			response.getHttpHeaders().putSingle(HEADER, join(resolved));
			return response;
		}

		private String fill(String path, Object entity) {
			Matcher m = placeholder.matcher(path);
			StringBuffer sb = new StringBuffer();
			while (m.find())
				m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(lookup(m.group(1), entity))));
			m.appendTail(sb);
			return sb.toString();
		}

		private Object lookup(String name, Object entity) {
			// Path parameters win over the entity. A name found nowhere gives null, which fill
			// writes as the text "null".
			String param = uriInfo.getPathParameters().getFirst(name);
			if (param != null)
				return param;
			if (entity instanceof Map)
				return ((Map<?, ?>) entity).get(name);
			if (entity != null) {
				// Walks up the superclasses because getDeclaredField sees only one class's own
				// fields; the first class that declares the name wins.
				for (Class<?> k = entity.getClass(); k != null && k != Object.class; k = k.getSuperclass()) {
					try {
						Field f = k.getDeclaredField(name);
						f.setAccessible(true);
						return f.get(entity);
					} catch (ReflectiveOperationException e) {
					}
				}
			}
			return null;
		}

		private static String join(List<String> items) {
			StringBuilder sb = new StringBuilder();
			for (String s : items)
				sb.append(sb.length() == 0 ? "" : ", ").append(s);
			return sb.toString();
		}
	}
}
