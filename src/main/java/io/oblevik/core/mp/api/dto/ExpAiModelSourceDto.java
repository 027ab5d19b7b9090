/*
 * Jackson-bound pair of a file name and an upload date; the date is read and written as a
 * millisecond-precision string, and unknown JSON properties are skipped on read.
 */
package io.oblevik.core.mp.api.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExpAiModelSourceDto {

    private String fileName;

    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date uploadDate;

}
