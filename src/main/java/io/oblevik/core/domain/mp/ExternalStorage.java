/*
 * Wraps one large text value as an entity with a sequence-generated id, and its toString reports
 * only the id and the value's length, never the content.
 */
package io.oblevik.core.domain.mp;

import io.oblevik.common.persistence.jpa.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.SequenceGenerator;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Getter
@Setter
@NoArgsConstructor
public class ExternalStorage extends BaseEntity {

    @Id
    @SequenceGenerator(name = "externalstorage_id_generator", sequenceName = "SEQ_EXTERNAL_STORAGE")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "externalstorage_id_generator")
    private int id;

    @Lob
    @Column(length = 1048576)   // 1Mb value max
    String value;


    /**
     * Sets only the value; the id stays 0 until the persistence provider assigns it from
     * SEQ_EXTERNAL_STORAGE.
     */
    public ExternalStorage(String value) {
        this.value = value;
    }

    /**
     * Counts characters, not bytes, and returns 0 for a null value.
     */
    private int size() {
        return value != null ? value.length() : 0;
    }

    @Override
    public String toString() {
        // For an entity with id 7 holding "abc" this yields "ext@7:size=3".
        return "ext@" + getId() + ":size=" + size();
    }
}
