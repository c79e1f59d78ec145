<?xml version="1.0" encoding="UTF-8"?>
<?name Matchprotokoll, fyra per sida?>
<?description Fyra korta protokoll per sida?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/matchreport.xslt"/>
	<xsl:variable name="per-page" select="4"/>
</xsl:stylesheet>
