<?xml version="1.0" encoding="UTF-8"?>
<?name Matchprotokoll innebandy med spelare?>
<?description Ett innebandyprotokoll per match med lagens spelare?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/matchreport.xslt"/>
	<xsl:variable name="players" select="true()"/>
	<xsl:variable name="lines">Periodresultat|Utvisningar</xsl:variable>
</xsl:stylesheet>
