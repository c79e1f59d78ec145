<?xml version="1.0" encoding="UTF-8"?>
<?name Matchprotokoll fotboll?>
<?description Ett fotbollsprotokoll per match?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/matchreport.xslt"/>
	<xsl:variable name="lines">Halvtid|Varningar|Utvisningar</xsl:variable>
</xsl:stylesheet>
