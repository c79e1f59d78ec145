<?xml version="1.0" encoding="UTF-8"?>
<?name Frågor?>
<?description Klubbarnas svar på anmälans frågor?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Frågor och svar</xsl:variable>

	<xsl:template match="/Report" mode="body">
		<xsl:for-each select="$clubs[Questions/Question]">
			<xsl:call-template name="heading">
				<xsl:with-param name="text" select="@name"/>
			</xsl:call-template>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="Questions/Question"/>
				<xsl:with-param name="cols" select="'question answer'"/>
				<xsl:with-param name="widths" select="'1 1'"/>
				<xsl:with-param name="heads">Fråga|Svar</xsl:with-param>
			</xsl:call-template>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
