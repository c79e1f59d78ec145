<?xml version="1.0" encoding="UTF-8"?>
<?name Etiketter?>
<?description Adressetiketter, en per klubb?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/labels.xslt"/>
</xsl:stylesheet>
