package io.oblevik.common.security.domain;

/**
 * Codes of the system rights. The *_CAT_ constants and PROD_R_/PROD_W_ are prefixes: a tag right is
 * PAR_R_CAT_ + upper-cased tag name, a profile right PROD_R_ + profile code. name() and toString()
 * give the code (toString is not overridden, so the constants can be used in string concatenation).
 */
public enum SystemRights {
    /** read parameters and functions without access-control tags */
    PAR_R,
    /** write parameters and functions without access-control tags */
    PAR_W,
    /** read every tagged element */
    PAR_R_ALL,
    /** write every tagged element */
    PAR_W_ALL,
    /** prefix of the read right of one access-control tag */
    PAR_R_CAT_,
    /** prefix of the write right of one access-control tag */
    PAR_W_CAT_,
    /** read in every profile */
    PROD_R_ALL,
    /** write in every profile */
    PROD_W_ALL,
    /** prefix of the read right of one profile */
    PROD_R_,
    /** prefix of the write right of one profile */
    PROD_W_
}
