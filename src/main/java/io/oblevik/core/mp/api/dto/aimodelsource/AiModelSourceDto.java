/*
 * An uploaded AI model file for a parameter: its file name, upload time and raw bytes.
 */
package io.oblevik.core.mp.api.dto.aimodelsource;

import io.oblevik.core.mp.api.dto.ParameterDto;

import java.time.LocalDateTime;

public record AiModelSourceDto (ParameterDto parameter, String fileName, LocalDateTime uploadDate, byte[] model ){

  /**
   * parameter is not part of this check.
   */
  public boolean isFilled(){
    return (fileName != null) &&
            (uploadDate != null) &&
            (model != null);
  }
}
