<?xml version="1.0" encoding="UTF-8"?>
<?name Laguppställning med nummer?>
<?description Lagets spelare med nummer och ledare?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/lineup.xslt"/>
	<xsl:variable name="numbers" select="true()"/>
</xsl:stylesheet>
