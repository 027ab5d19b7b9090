/*
 * Holds one test case: a name, free-standing sandbox arguments, test elements that each carry
 * their own function arguments, a column delimiter, a tolerance and an optional scope definition.
 * addTestArgument routes a code that parses as a function argument to its function element, typed
 * from the perspective; every other code becomes a sandbox argument. getTestArguments merges both
 * kinds into one list, and lookups by code or element id scan that list or the element list
 * linearly. A function argument attaches only to an element already present, so function elements
 * have to be added first.
 */
package io.oblevik.core.mp.test;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;

import io.oblevik.core.mp.api.dto.function.FunctionFormalArgumentDto;
import io.oblevik.core.mp.service.perspective.PerspectiveProvider;
import io.oblevik.core.mp.service.test.ColumnDelimiter;
import io.oblevik.core.mp.service.test.TestCaseScopeDefinition;
import io.oblevik.core.mp.test.arguments.FunctionArgumentValueSource;
import io.oblevik.core.mp.test.arguments.SandboxArgument;
import io.oblevik.core.mp.test.arguments.TestArgument;
import io.oblevik.runtime.exception.OblevikIllegalStateException;
import io.oblevik.runtime.model.DomainAttribute;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

public class TestCase {
	
	@Getter @Setter private String name;
	/**
	 * Never null after the constructor or setTestParameters, which replaces null with an empty
	 * list.
	 */
	private List<SandboxArgument> parameters;
	private @Getter @Setter List<TestElement> testElements = new ArrayList<>();
	@Getter @Setter private ColumnDelimiter columnDelimiter;
	/**
	 * Starts as no tolerance, but the setter accepts null.
	 */
	@Nullable @Getter @Setter private TestTolerance tolerance;
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@Getter private TestCaseScopeDefinition definition;
	
	public TestCase() {
		this.parameters = new ArrayList<>();
		this.name = "";
		columnDelimiter = ColumnDelimiter.getDefaultDelimiter();
		tolerance = TestTolerance.noTolerance();
	}
	
	private static boolean isSameArgument(FunctionArgumentValueSource argument, FunctionFormalArgumentDto formalArgument) {
		return formalArgument.getName().equals(argument.getArgumentName());
	}

	/**
	 * A code that FunctionArgumentValueSource.fromCode does not parse becomes a sandbox argument
	 * of type "string". A parsed one only gets its value set here; its type is filled in by
	 * tryAddFunctionArgument.
	 */
	public void addTestArgument( String code, String value, PerspectiveProvider perspectiveProvider ) {
		FunctionArgumentValueSource functionArgument = FunctionArgumentValueSource.fromCode(code);
		if (functionArgument != null) {
			functionArgument.setValue(value);
			tryAddFunctionArgument(functionArgument, perspectiveProvider);
		}
		else {
			addSandboxArgument(code, value);
		}
	}
	
	public void addSandboxArgument( String name, String value ) {
		addSandboxArgument(name, "string", value);
	}
	
	public SandboxArgument addSandboxArgument( String name, String type, String value ) {
		SandboxArgument parameter = new SandboxArgument(name, type, value);
		parameters.add(parameter);
		return parameter;
	}

	private void tryAddFunctionArgument(FunctionArgumentValueSource argument, PerspectiveProvider perspectiveProvider) {
		String functionName = argument.getFunctionName();
		TestElement function = getTestElement(TestElement.ELEMENT_TYPE_FUNCTION, functionName);
		// The argument is dropped without an error when the case has no element for its function.
		if (function == null) {
			return;
		}

		// Takes the Java class name of the first formal argument with the same name, for example
		// "java.math.BigDecimal" for a BigDecimal-typed argument. No match throws
		// OblevikIllegalStateException. The lookup uses getFunction without a profile code.
		String type = perspectiveProvider.getFunction(functionName)
				.getFormalArguments().stream()
				.filter(formalArgument -> isSameArgument(argument, formalArgument))
				.findFirst()
				.map(FunctionFormalArgumentDto::getType)
				.map(Class::getName)
				.orElseThrow(() -> new OblevikIllegalStateException("failed to determine type for function argument: " + argument.getCode()));

		argument.setType(type);
		function.addArgument(argument);
	}

	/**
	 * Unlike tryAddFunctionArgument, the argument keeps whatever type it already has. The function
	 * element is expected to exist, because the result of getTestElement is used without a null
	 * check.
	 */
	public FunctionArgumentValueSource addFunctionArgument( FunctionArgumentValueSource argument ) {
		getTestElement(TestElement.ELEMENT_TYPE_FUNCTION, argument.getFunctionName())
				.addArgument(argument);
		return argument;
	}
	
	/**
	 * Any other TestArgument type is left in place and the method reports false.
	 */
	public boolean removeTestArgument( TestArgument arg ) {
		if (arg instanceof SandboxArgument) {
			return removeSandboxArgument((SandboxArgument) arg);
		}
		if (arg instanceof FunctionArgumentValueSource) {
			return removeFunctionArgument((FunctionArgumentValueSource) arg);
		}
		return false;
	}
	
	private boolean removeSandboxArgument( SandboxArgument parameter ) {
		return parameters.remove(parameter);
	}
	
	private boolean removeFunctionArgument( FunctionArgumentValueSource arg ) {
		// As in addFunctionArgument, the function element is used without a null check.
		TestElement functionElement = getTestElement(TestElement.ELEMENT_TYPE_FUNCTION, arg.getFunctionName());
		return functionElement.removeArgument(arg);
	}
	
	public List<SandboxArgument> getTestParameters() {
		return parameters;
	}
	
	public void setTestParameters( List<SandboxArgument> parameters ) {
		this.parameters = parameters != null ? parameters : new ArrayList<>();
	}
	
	@JsonIgnore
	public List<TestArgument> getTestArguments() {
		// Sandbox arguments come first, then each element's function arguments in element order.
		// The result is a new list, so adding to or removing from it does not change this case.
		ArrayList<TestArgument> testArguments = new ArrayList<>(parameters);
		Iterables.addAll(testArguments, FluentIterable.from(testElements).transformAndConcat(TestElement::getFunctionArguments));
		return testArguments;
	}
	
	@JsonIgnore
	public Set<String> getTestArgumentsCodes() {
		return getTestArguments().stream()
				.map(TestArgument::getCode)
				.collect(Collectors.toSet());
	}
	
	public TestArgument getTestArgument( String code ) {
		// When several arguments share a code, any one of them may be returned; null is returned
		// when none matches.
		return getTestArguments().stream()
				.filter(argument -> argument.getCode().equals(code))
				.findAny()
				.orElse(null);
	}
	
	public TestElement addTestElement( String type, String name ) {
		return addTestElement(type, name, null);
	}
	
	/**
	 * Elements are not checked for duplicates, so the same type and name can be added twice, and
	 * getTestElement then returns one of them.
	 */
	public TestElement addTestElement( String type, String name, String expectedValue ) {
		TestElement element = new TestElement(type, name, expectedValue);
		testElements.add(element);
		return element;
	}
	
	public TestElement addTestElement( TestElementType type, String name, String expectedValue ) {
		TestElement element = new TestElement(type, name, expectedValue);
		testElements.add(element);
		return element;
	}
	
	public TestElement addTestElement( TestElementType type, String name ) {
		return addTestElement(type, name, null);
	}
	
	/**
	 * The id comes from the ATTRIBUTE type and fullCode. The overload below also sets the expected
	 * value, but returns nothing.
	 */
	public TestElement addTestElement( DomainAttribute attr, String fullCode ) {
		TestElement element = new TestElement.AttributeTestElement(attr, fullCode);
		testElements.add(element);
		return element;
	}
	
	public void addTestElement( DomainAttribute attr, String fullCode, String expectedValue ) {
		TestElement element = new TestElement.AttributeTestElement(attr, fullCode);
		element.setExpectedValue(expectedValue);
		testElements.add(element);
	}
	
	public boolean removeTestElement( TestElement element ) {
		return testElements.remove(element);
	}
	
	@JsonIgnore
	public Set<String> getTestElementIds() {
		return testElements.stream()
				.map(TestElement::getId)
				.collect(Collectors.toSet());
	}
	
	public TestElement getTestElement( String elementId ) {
		return testElements.stream()
				.filter(element -> element.getId().equals(elementId))
				.findAny()
				.orElse(null);
	}
	
	public TestElement getTestElement( String type, String name ) {
		// The id is the type code and the name joined by "@", so type code t and name calc look up
		// "t@calc".
		return getTestElement(TestElement.testElementId(type, name));
	}
	
	public boolean containsTestElement( String type, String name ) {
		return getTestElement(type, name) != null;
	}
	
	public void setDefinition( TestCaseScopeDefinition definition ) {
		this.definition = definition;
	}
	
	/**
	 * A case without a definition treats every code as defined. With a definition, the definition
	 * must be marked defined and must list the code; isOutputDefined applies the same rule to
	 * outputs.
	 */
	public boolean isInputDefined( String code ) {
		return definition == null || (definition.isDefined() && definition.getInputs().contains(code));
	}
	
	public boolean isOutputDefined( String code ) {
		return definition == null || (definition.isDefined() && definition.getOutputs().contains(code));
	}
	
	@Override
	public String toString() {
		return "TestCase[ name=" + name + " #testElements=" + testElements.size() + " #parameters=" + parameters.size() + " ]";
	}
}
