<?xml version="1.0" encoding="UTF-8"?>
<?name Beställda produkter?>
<?description Lagens beställda produkter?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Beställda produkter</xsl:variable>

	<!-- The print wizard offers these tables as an Excel file too -->
	<xsl:template name="settings">
		<settings>
			<enable-xls/>
		</settings>
	</xsl:template>

	<xsl:template match="/Report" mode="body">
		<xsl:call-template name="table">
			<xsl:with-param name="rows" select="$clubs/Teams/Team/Products/Product"/>
			<xsl:with-param name="cols" select="'^Club/name ^Team/name productName variantName count'"/>
			<xsl:with-param name="widths" select="'3 3 3 2 1'"/>
			<xsl:with-param name="heads">Klubb|Lag|Produkt|Variant|Antal</xsl:with-param>
		</xsl:call-template>
	</xsl:template>
</xsl:stylesheet>
