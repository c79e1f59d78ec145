<?xml version="1.0" encoding="UTF-8"?>
<?name Rankinglista?>
<?description De anmälda lagen med sin ranking?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Rankinglista</xsl:variable>

	<xsl:template match="/Report" mode="body">
		<xsl:call-template name="table">
			<xsl:with-param name="rows" select="Team"/>
			<xsl:with-param name="sort" select="'category'"/>
			<xsl:with-param name="cols" select="'category name Ranking/rank Ranking/edition'"/>
			<xsl:with-param name="widths" select="'3 4 1 3'"/>
			<xsl:with-param name="heads">Klass|Lag|Ranking|Upplaga</xsl:with-param>
		</xsl:call-template>
	</xsl:template>
</xsl:stylesheet>
