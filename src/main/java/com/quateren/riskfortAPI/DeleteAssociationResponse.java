package com.quateren.riskfortAPI;

/**
  * 
  * This Class Holds Response data when delete associated request is raised by user of the API
  */

public class DeleteAssociationResponse extends BaseRiskFortResponse {
}
