/*
 * Holds the list of UpdateExportDto entries returned for an AnalyzeExportsAction; the list passed
 * in is stored and handed back as the same reference, not a copy.
 */
package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.Result;
import com.soltevo.mobius.shared.data.UpdateExportDto;

import java.util.ArrayList;

public class AnalyzeExportsActionResult implements Result {
  private ArrayList<UpdateExportDto> updateExports;
  
  @SuppressWarnings("unused")
  protected AnalyzeExportsActionResult() {}

  public AnalyzeExportsActionResult(ArrayList<UpdateExportDto> updateExports) {
    this.updateExports = updateExports;
  }
  
  public ArrayList<UpdateExportDto> getUpdateExports() {
    return updateExports;
  }
}
