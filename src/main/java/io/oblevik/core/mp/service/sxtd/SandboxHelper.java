/*
 * Walks a sandbox type's attribute tree depth first and records dot-joined attribute paths, with
 * the multivalue ones also listed as collections. Smart-param and multivalue attributes are
 * leaves; other attributes descend into their sandbox type. A stack holding the current branch
 * blocks cycles, caps depth and, when reject is on, prunes repeated types. Results accumulate in
 * instance lists, so one instance serves one walk.
 */
package io.oblevik.core.mp.service.sxtd;

import io.oblevik.core.mp.context.definition.SandboxAttribute;
import io.oblevik.core.mp.context.definition.SandboxAttributeDataType;
import io.oblevik.core.mp.context.definition.SandboxType;
import io.oblevik.core.mp.context.definition.TypeDefinitionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SandboxHelper {

	private static final Logger log = LoggerFactory.getLogger(SandboxHelper.class);

	private final List<String> paths = new ArrayList<String>();
	private final List<String> colls = new ArrayList<String>();
	private final Stack<SandboxAttribute> stack = new Stack<SandboxAttribute>();

	/**
	 * Sets the maximum branch depth, and zero or less means unlimited. With 3, paths have at most
	 * three segments, such as a.b.c.
	 */
	private int limit = 3;
	private boolean reject = true;

	/**
	 * Marks the path count at which progress is next logged; it grows tenfold, 10, 100, 1000.
	 */
	private int cnt = 10;

	public SandboxHelper() {
		// DO NOTHING
	}

	public SandboxHelper(int limit) {
		this.limit = limit;
	}

	public SandboxHelper(int limit, boolean reject) {
		this.limit = limit;
		this.reject = reject;
	}

	public List<String> findAllSandboxPaths(SandboxType root) {
		if (root != null) {
			visitType(root);
			// Only paths are sorted; collections stay in visit order.
			Collections.sort(paths);
		}
		return paths;
	}

	private void visitType(SandboxType type) {
		for (SandboxAttribute attr : type.getDefinedAttributes()) {
			visitAttr(attr, "");
		}
	}

	private void visitAttr(SandboxAttribute attr, String parentPath) {

		// search returns -1 when absent, so an attribute already on the branch is skipped.
		if (stack.search(attr) >= 0) {
			return;
		}
		if (limit > 0 && stack.size() >= limit) {
			return;
		}
		if (reject && shouldReject(attr)) {
			log.trace("rejected :: {} / {}", parentPath, attr.getName());
			return;
		}
		stack.push(attr);

		SandboxAttributeDataType type = attr.getDataType();
		String attributePath = parentPath + attr.getName();

		if (type.getTypeDefinedBy() == TypeDefinitionSource.SMART_PARAM) {
			addProperty(attributePath);
		} else if (attr.isMultivalue()) {
			addProperty(attributePath);
			addCollection(attributePath);
			log.trace("found collection: {}", attributePath);
		} else {
			for (SandboxAttribute a : attr.getDataType().getSandboxType().getDefinedAttributes()) {
				visitAttr(a, attributePath + ".");
			}
		}
		stack.pop();
	}

	private boolean shouldReject(SandboxAttribute attr) {
		for (SandboxAttribute sa : stack) {
			SandboxType saSxType = sa.getDataType().getSandboxType();
			SandboxType attrSxType = attr.getDataType().getSandboxType();
			// Types are compared by identity. An attribute whose type and multivalue flag both
			// match any ancestor's is pruned.
			if (saSxType != null && attrSxType != null && saSxType == attrSxType && sa.isMultivalue() == attr.isMultivalue()) {
				return true;
			}
		}
		return false;
	}

	public List<String> getCollections() {
		return colls;
	}

	private void addProperty(String path) {
		paths.add(path);
		if (paths.size() == cnt) {
			log.debug("found {}...", cnt);
			cnt *= 10;
		}
	}

	private void addCollection(String path) {
		colls.add(path);
	}

}
