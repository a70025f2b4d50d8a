/*
 * Grammar of the recorder's .info text: one property a line, written as key = "value".
 */
grammar DotInfo;

start     : statement* EOF ;

statement : property '=' value ;

property  : ID ;

value     : STRING ;

ID        : [a-zA-Z0-9_.\-]+ ;

STRING    : '"' ~["\r\n]* '"' ;

WS        : [ \t\r\n]+ -> skip ;
