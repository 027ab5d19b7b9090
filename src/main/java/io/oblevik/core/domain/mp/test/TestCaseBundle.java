/*
 * Holds one test case bundle's content as a lazily loaded text LOB of up to 1,048,576 characters,
 * plus the name and audit fields inherited from BaseTestEntity; Lombok adds getters and setters
 * for id and content.
 */
package io.oblevik.core.domain.mp.test;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.SequenceGenerator;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
public class TestCaseBundle extends BaseTestEntity {

	@Id
	@SequenceGenerator(name = "testcasebundle_id_generator", sequenceName = "SEQ_TEST_CASE_BUNDLE")
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "testcasebundle_id_generator")
	private Integer id;
	
	@Lob
    @Column(length = 1024*1024)
    @Basic(fetch=FetchType.LAZY)
	private String content;

}
