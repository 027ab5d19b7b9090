/*
 * Builds a graph of context nodes from a GmoSandbox and answers which attribute kinds a token path
 * can resolve to. The constructor runs two passes. The first makes one CtxNode per entity, so the
 * second can link each attribute to its target node by type name whatever the entity order.
 * Lookups start either from the root attributes or from every attribute named like the first
 * token. They then walk the path one token at a time, keeping every attribute that still matches,
 * so one path can yield several kinds.
 */
package io.oblevik.core.mp.service.sonar.context;

import com.google.common.collect.HashMultimap;

import io.oblevik.runtime.context.AppCtxHelper;
import io.oblevik.runtime.engine.annotated.annotations.CtxPathParam;
import io.oblevik.runtime.sandbox.GmoSandbox;
import io.oblevik.runtime.sandbox.GmoSandboxAttribute;
import io.oblevik.runtime.sandbox.GmoSandboxEntity;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class CtxModel {

	/**
	 * Holds a single-valued attribute wrapping each root entity's node; this is the start set for
	 * paths given from the root.
	 */
	private Set<CtxAttribute> rootSet;
	/**
	 * Holds every attribute of every entity, keyed by its own name. Equal attributes under one
	 * name, meaning the same node id and the same collection flag, collapse into one entry.
	 */
	private HashMultimap<String, CtxAttribute> attrByName;

	public CtxModel(GmoSandbox sandbox) {

		rootSet = new HashSet<>();
		attrByName = HashMultimap.create();

		HashMap<String, CtxNode> nodesByName = new HashMap<>();

		List<GmoSandboxEntity> sandboxEntities = sandbox.getEntities();
		for (GmoSandboxEntity sandboxEntity : sandboxEntities) {
			CtxNode node = new CtxNode(sandboxEntity.getId());
			if (sandboxEntity.isRoot()) {
				rootSet.add(new CtxAttribute(node, false));
			}
			nodesByName.put(sandboxEntity.getName(), node);
		}

		for (GmoSandboxEntity sandboxEntity : sandboxEntities) {
			HashMap<String, CtxAttribute> nodeAttributes = new HashMap<>();
			for (GmoSandboxAttribute sandboxAttribute : sandboxEntity.getAttributes()) {
				CtxNode attributeNode;
				if (sandboxAttribute.isSimpleType()) {
					attributeNode = null;
				} else {
					// Gives null when no entity has that type name, and such an attribute then
					// counts as a simple value.
					attributeNode = nodesByName.get(sandboxAttribute.getType());
				}
				CtxAttribute attribute = new CtxAttribute(attributeNode, sandboxAttribute.isCollection());
				String attrName = sandboxAttribute.getName();
				nodeAttributes.put(attrName, attribute);
				attrByName.put(attrName, attribute);
			}
			// Fetches the node made in the first pass, so the attributes land on the same instance
			// that other attributes already point to.
			CtxNode node = nodesByName.get(sandboxEntity.getName());
			node.setAttributes(nodeAttributes);
		}

	}

	public Set<CtxPathParam.CtxAttrType> findCtxAttrTypes(String path) {
		// An empty path yields no kinds rather than the kinds of all attributes.
		if (path.isEmpty()) {
			return Collections.emptySet();
		}

		String firstToken = AppCtxHelper.getFirstToken(path);
		// A token such as items[0] gives the name items and, being shorter than the token, asks
		// for one element. Only collection attributes then survive, turned into single-element
		// attributes.
		String firstTokenName = StringUtils.substringBefore(firstToken, "[");
		boolean shouldDeCollection = firstTokenName.length() < firstToken.length();
		Collection<CtxAttribute> startingAttrSet = attrByName.get(firstTokenName).stream()
				.filter(a -> a.isCollection() || !shouldDeCollection)
				.map(a -> shouldDeCollection ? a.deCollection() : a).collect(Collectors.toList());

		return findCtxAttrTypes(startingAttrSet, AppCtxHelper.skipFirstToken(path));
	}

	public Set<CtxPathParam.CtxAttrType> findCtxAttrTypesFromRoot(String pathFromRoot) {
		return findCtxAttrTypes(rootSet, pathFromRoot);
	}

	/**
	 * Each step keeps only single attributes with a node, since values and unindexed collections
	 * have no children; an unknown name drops that branch. The loop stops once the path or the
	 * attribute set is empty, so a dead path gives an empty set.
	 */
	private Set<CtxPathParam.CtxAttrType> findCtxAttrTypes(Collection<CtxAttribute> startingAttributes, String path) {
		String currentPath = path;
		Collection<CtxAttribute> attributes = startingAttributes;

		while (!currentPath.isEmpty() && !attributes.isEmpty()) {
			String firstToken = AppCtxHelper.getFirstToken(currentPath);
			String firstTokenName = StringUtils.substringBefore(firstToken, "[");
			boolean shouldDeCollection = firstTokenName.length() < firstToken.length();

			attributes = attributes.stream()
					.filter(CtxAttribute::isSingleEntity)
					.map(a -> a.getNode().getAttribute(firstTokenName))
					.filter(a -> a != null && (a.isCollection() || !shouldDeCollection))
					.map(a -> shouldDeCollection ? a.deCollection() : a).collect(Collectors.toList());

			currentPath = AppCtxHelper.skipFirstToken(currentPath);
		}
		// Several matches of the same kind count once.
		return attributes.stream()
				.map(CtxAttribute::getAttrType)
				.collect(Collectors.toSet());
	}

}
