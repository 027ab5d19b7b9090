/*
 * Describes one checked item of a test case, identified by a type and a name, with an optional
 * expected value and a list of function argument sources. The main constructor derives the id by
 * joining the type code and name with "@". setId works the other way, decoding an id through
 * TestElementResolver into type and name. Equality and hash code use only type and name, so
 * TestCaseResult's map treats two elements with the same type and name as one key.
 */
package io.oblevik.core.mp.test;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.oblevik.core.mp.service.test.TestElementResolver;
import io.oblevik.core.mp.test.arguments.FunctionArgumentValueSource;
import io.oblevik.runtime.model.DomainAttribute;

import java.util.LinkedList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class TestElement {
	
	public static final String ELEMENT_TYPE_PARAMETER = TestElementType.PARAMETER.code();
	public static final String ELEMENT_TYPE_FUNCTION = TestElementType.FUNCTION.code();
	
	protected @Getter @Setter String id;
	@EqualsAndHashCode.Include protected TestElementType elementType;
	@EqualsAndHashCode.Include protected String name;
	protected @Getter String expectedValue;
	private @Getter List<FunctionArgumentValueSource> functionArguments = new LinkedList<>();
	
	public static String testElementId( String type, String name ) {
		return type + "@" + name;
	}
	
	public static String testElementId( TestElementType type, String name ) {
		return testElementId(type.code(), name);
	}
	
	public TestElement( TestElementType elementType, String name, String expectedValue ) {
		super();
		this.elementType = elementType;
		this.id = testElementId(elementType, name);
		this.name = name;
		this.expectedValue = expectedValue;
	}
	
	/**
	 * Leaves type, name, id and expected value null; setId can fill type and name afterwards.
	 */
	public TestElement() {
		super();
	}
	
	public TestElement( String type, String name, String expectedValue ) {
		this(TestElementType.get(type), name, expectedValue);
	}
	
	/**
	 * Returns the type code, or null when no type is set, as after the no-argument constructor.
	 */
	@JsonIgnore
	public String getType() {
		return elementType != null ?
				elementType.code() :
				null;
	}
	
	@JsonIgnore
	public String getName() {
		return name;
	}
	
	@JsonIgnore
	public TestElementType getElementType() {
		return elementType;
	}
	
	public void setExpectedValue( String expectedValue ) {
		this.expectedValue = expectedValue;
	}
	
	/**
	 * Because this setter exists, Lombok generates none for id. It keeps type and name consistent
	 * with the id, which equality depends on.
	 */
	public void setId( String id ) {
		TestElementUid uid = TestElementResolver.decode(id);
		this.elementType = uid.type();
		this.name = uid.code();
		this.id = id;
	}
	
	@Override
	public String toString() {
		return "TestElement: {" + "type=" + elementType + ", name=" + name + '}';
	}

	public void addArgument(FunctionArgumentValueSource argument) {
		functionArguments.add(argument);
	}

	public boolean removeArgument(FunctionArgumentValueSource arg) {
		return functionArguments.remove(arg);
	}

	public static class AttributeTestElement extends TestElement {
		
		/**
		 * Excluded from JSON. Equality still comes from the ATTRIBUTE type and the full code, not
		 * from the attribute.
		 */
		@JsonIgnore private DomainAttribute attribute;
		
		public AttributeTestElement( DomainAttribute attribute, String fullCode ) {
			super(TestElementType.ATTRIBUTE, fullCode, null);
			this.attribute = attribute;
		}
		
		public DomainAttribute getAttribute() {
			return attribute;
		}
	}
}
